/*
 * Opens PlatformAccountActivity through the entry screen's shop-authorization button against a
 * StubService and waits for its asynchronous status read before acting. One test creates an
 * authorization request and checks the page's unconfirmed outcome against the attempts the service
 * holds. The other changes the service role and checks which buttons stay enabled.
 */
package com.dorvinix.live

import android.widget.Button
import com.dorvinix.live.stub.ShopRoutes
import com.dorvinix.live.stub.StubService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShopAuthorizationTest {
    private lateinit var service: StubService

    @Before fun start() { service = startService() }

    @After fun stop() = service.stop()

    /**
     * The page is built from the intent MainActivity started, as it would be from a real tap.
     */
    private fun open(): PlatformAccountActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(main, "抖店店铺授权")
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(PlatformAccountActivity::class.java, intent).setup().get()
    }

    /**
     * Searches only shown views; first() throws when no match exists, and the cast throws when the
     * match is not a Button.
     */
    private fun button(activity: PlatformAccountActivity, title: String) =
        texts(activity.window.decorView).first { it.text == title } as Button

    @Test
    fun readsStatusAndCreatesARequest() {
        val page = open()
        // Status is read in the background, so no button state is trusted until this line shows
        // up.
        idleUntil { "服务状态已读取" in screenText(page) }
        assertTrue("服务配置已就绪，授权结果仍以平台核验为准。" in screenText(page))
        clickText(page, "创建店铺授权申请")
        // The service makes the request; its id is an opaque id the app's emptied pattern does not
        // take, so the page reports the outcome as unconfirmed.
        idleUntil { "操作未确认，请核对当前状态" in screenText(page) }
        val attempts = ShopRoutes.state(service).attempts.values.toList()
        // The service holds exactly one attempt, still pending.
        assertEquals(listOf("pending"), attempts.map { it.getString("status") })
        // A single POST proves the page did not retry after the unconfirmed outcome.
        assertEquals(1, service.calls.count { it == "POST /v1/platforms/doudian/attempts" })
    }

    @Test
    fun aViewerReadsButMayNotStartARequest() {
        // Set before the page opens so its first status read already sees the viewer role.
        service.role = "viewer"
        val page = open()
        idleUntil { "服务状态已读取" in screenText(page) }
        assertFalse(button(page, "创建店铺授权申请").isEnabled)
        assertTrue(button(page, "重新读取授权状态").isEnabled)
    }
}
