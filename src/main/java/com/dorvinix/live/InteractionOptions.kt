/*
 * Groups interaction settings, and every field has a default, so InteractionOptions() needs no
 * arguments.
 */
package com.dorvinix.live

data class InteractionOptions(
    val mergeSeconds: Int = 0,
    val fansClub: Boolean = false,
    val participation: ParticipationOptions = ParticipationOptions()
)
