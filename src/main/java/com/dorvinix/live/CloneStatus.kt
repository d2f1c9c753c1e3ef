package com.dorvinix.live

/**
 * What the clone service reports: whether it is configured (provider, region and model all set),
 * whether this caller may manage voices, the consent to show and any open upload window.
 */
data class CloneStatus(
    val configured: Boolean,
    val canManage: Boolean,
    val provider: String?,
    val region: String?,
    val model: String?,
    val reason: String?,
    val consent: CloneConsent,
    val window: CloneWindow?
)
