/*
 * Implements NextStorage over SharedPreferences, where a null value removes the key instead of
 * storing it.
 */
package com.dorvinix.live

import android.content.SharedPreferences

internal class NextPreferences(private val prefs: SharedPreferences) : NextStorage {
    override fun get(key: String): String? = prefs.getString(key, null)
    /**
     * commit() writes synchronously, and its Boolean becomes put's result.
     */
    override fun put(key: String, value: String?) = if (value == null) {
        prefs.edit().remove(key).commit()
    } else {
        prefs.edit().putString(key, value).commit()
    }
}
