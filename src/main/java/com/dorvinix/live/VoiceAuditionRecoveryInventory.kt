/*
 * Server inventory of audition requests: a scope, a snapshot string and the rows to reconcile.
 */
package com.dorvinix.live

data class VoiceAuditionRecoveryInventory(
    val scope: String,
    val snapshot: String,
    val records: List<VoiceAuditionRecoveryRow>,
)
