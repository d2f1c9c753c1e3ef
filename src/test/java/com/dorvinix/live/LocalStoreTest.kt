/*
 * Checks LocalStore on the Robolectric application, and each test calls
 * AndroidKeyStoreStandIn.install() before it builds a store. One test reads the saved token back
 * through a fresh LocalStore and checks that the kirin_private preferences never hold it in plain
 * text. Another shows that saving a connection makes earlier tickets stale and gives records and
 * settings a new namespace. The last shows that settings left under the plain settings key are
 * taken over only by the first connection saved after them.
 */
package com.dorvinix.live

import com.dorvinix.live.stub.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun tokenIsKeptEncipheredAndSavingMakesOldTicketsStale() {
        AndroidKeyStoreStandIn.install()
        val store = LocalStore(app)
        assertEquals(BuildConfig.DEFAULT_SERVICE_ENDPOINT, store.profile().endpoint)
        val before = store.captureConnection()
        store.saveConnection("https://a.example", "secret-token")
        // A ticket captured before saveConnection must no longer count as current in
        // ConnectionIdentityLifecycle.barrier.
        assertFalse(ConnectionIdentityLifecycle.barrier.current(before.ticket))
        assertEquals("secret-token", LocalStore(app).profile().token)
        val stored = app.getSharedPreferences("kirin_private", 0).getString("tokenCipher", "")!!
        assertFalse(stored.contains("secret-token"))
    }

    @Test
    fun recordsAndSettingsBelongToOneConnection() {
        AndroidKeyStoreStandIn.install()
        val store = LocalStore(app)
        store.saveConnection("https://a.example", "one")
        val first = store.profile()
        store.write("template_s1", JSONObject().put("revision", 3), first)
        store.settings = JSONObject().put("like", true)
        store.saveConnection("https://a.example", "two")
        val second = store.profile()
        assertNotEquals(first.namespace, second.namespace)
        assertEquals(0, store.read("template_s1", second).length())
        assertFalse(store.settings.has("like"))
        assertEquals(3, store.read("template_s1", first).getInt("revision"))
        // Writing an empty object reads back as empty, so a record can be cleared this way.
        store.write("template_s1", JSONObject(), first)
        assertEquals(0, store.read("template_s1", first).length())
    }

    @Test
    fun legacySettingsMoveOnceIntoTheConnectionScope() {
        AndroidKeyStoreStandIn.install()
        // commit() writes synchronously, so the legacy value is in place before LocalStore is
        // constructed.
        app.getSharedPreferences("kirin_private", 0).edit().putString("settings", """{"like":true}""").commit()
        val store = LocalStore(app)
        store.saveConnection("https://a.example", "one")
        assertTrue(store.settings.getBoolean("like"))
        store.saveConnection("https://a.example", "two")
        assertFalse(store.settings.has("like"))
    }
}
