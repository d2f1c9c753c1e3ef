/*
 * Server-approved draft that save sends back with its grant.
 */
package com.dorvinix.live

data class VoiceAssignmentReview(
    val scope: String,
    val revision: Long,
    val config: VoiceAssignmentConfig,
    val hash: String,
    val expiresAt: Long,
    val grant: String,
)
