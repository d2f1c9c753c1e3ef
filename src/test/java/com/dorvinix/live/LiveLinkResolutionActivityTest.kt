/*
 * Drives LiveLinkResolutionActivity under Robolectric against the service returned by
 * startService, typing into its only EditText and pressing the resolve button. A truncated short
 * link must be refused on the device, with no resolve request recorded. A full link wrapped in
 * surrounding share text must be expanded and shown with its redirect count.
 */
package com.dorvinix.live

import android.widget.EditText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveLinkResolutionActivityTest {
    @Test
    fun resolvesAShareLinkAndRefusesAMalformedOneOnTheDevice() {
        val service = startService()
        try {
            val activity = Robolectric.buildActivity(LiveLinkResolutionActivity::class.java).setup().get()
            val input = texts(activity.window.decorView).filterIsInstance<EditText>().single()
            input.setText("看直播 https://v.douyin.com/\n")
            clickText(activity, "解析直播链接")
            assertTrue(screenText(activity).contains("短链接格式不完整，请重新从平台复制。"))
            // The resolve endpoint is matched by suffix, so a request to it with any method fails
            // the test.
            assertFalse(service.calls.any { it.endsWith("/v1/live-links/resolve") })

            input.setText("【直播间】快来看 https://v.douyin.com/iRk3aB9/ 复制打开抖音")
            clickText(activity, "解析直播链接")
            idleUntil { "次跳转" in screenText(activity) }
            val shown = screenText(activity)
            assertTrue(shown, shown.contains("已展开分享链接（1 次跳转）\nhttps://live.douyin.com/"))
            assertTrue(shown.contains("账号授权、本场绑定、真实弹幕和观众收声仍未核验。"))
        } finally {
            service.stop()
        }
    }
}
