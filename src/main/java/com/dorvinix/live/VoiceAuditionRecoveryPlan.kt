/*
 * Bundles a recovery inventory with four separately named lists of VoiceAuditionOriginal entries
 * that together make up one recovery plan.
 */
package com.dorvinix.live

data class VoiceAuditionRecoveryPlan(
    val inventory: VoiceAuditionRecoveryInventory,
    val local: List<VoiceAuditionOriginal>,
    val localArchived: List<VoiceAuditionOriginal>,
    val missingArchived: List<VoiceAuditionOriginal>,
    val markArchived: List<VoiceAuditionOriginal>,
)
