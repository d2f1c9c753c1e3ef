/*
 * Pairs a settings key and an audio key with optional values.
 */
package com.dorvinix.live

data class LegacySettingsMigration(
    val settingsKey: String,
    val audioKey: String,
    val settings: String?,
    val audioEnabled: Boolean?
)
