/*
 * Backs the journal with SharedPreferences; put uses commit, so it writes synchronously and
 * returns whether the write succeeded.
 */
package com.dorvinix.live

import android.content.SharedPreferences

class PopupPreferencesStorage(private val prefs: SharedPreferences) : PopupJournalStorage {
    override fun get(key: String): String? = prefs.getString(key, null)
    override fun put(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()
}
