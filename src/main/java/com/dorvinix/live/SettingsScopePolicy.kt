/*
 * Builds per-scope storage keys for settings and the audio flag, and plans a one-time copy of
 * legacy values into those keys.
 */
package com.dorvinix.live

object SettingsScopePolicy {
    const val migrationMarker = "connection_settings_migrated_v1"
    fun scope(namespace: String, offline: Boolean): String = (if (offline) "offline:" else "connection:") + namespace
    fun settingsKey(scope: String): String = "settings:$scope"
    fun audioKey(scope: String): String = "audioEnabled:$scope"
    /**
     * Returns null once migration is done; otherwise each legacy value is kept only while its
     * scoped key is still empty, so hasSettings=true yields null settings.
     */
    fun migration(done: Boolean, scope: String, legacySettings: String?, legacyAudio: Boolean?, hasSettings: Boolean, hasAudio: Boolean): LegacySettingsMigration? =
        if (done) null else LegacySettingsMigration(settingsKey(scope), audioKey(scope), legacySettings.takeUnless { hasSettings }, legacyAudio.takeUnless { hasAudio })
}
