/*
 * Follows the entry screen's service-tools button into ServiceToolsActivity and then into its two
 * buttons, building each launched activity from the intent shadowOf(...).nextStartedActivity
 * recorded. No StubService runs here, and the test checks only what each screen shows and which
 * class the next intent targets.
 */
package com.dorvinix.live

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceToolsActivityTest {
    @Test
    fun entryScreenOpensCreditRedemptionAndTheUnconfiguredUpdateCheck() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(main, "服务工具 · 额度")
        val tools = Robolectric.buildActivity(ServiceToolsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The legacy notice has to appear on the tools screen as soon as it opens.
        assertTrue(LegacyInstanceEntryPolicy.notice in screenText(tools))

        clickText(tools, "本客户卡密兑换与原编号核对")
        // component?.className yields null for an intent with no component, which would fail this
        // comparison.
        assertEquals(CreditRedemptionActivity::class.java.name, shadowOf(tools).nextStartedActivity.component?.className)
        clickText(tools, "签名更新信息 · 只读")
        val started = shadowOf(tools).nextStartedActivity
        assertEquals(NativeUpdateActivity::class.java.name, started.component?.className)

        // No release key ships, so the update screen fetches nothing and offers no check.
        val update = Robolectric.buildActivity(NativeUpdateActivity::class.java, started).setup().get()
        val shown = screenText(update)
        assertTrue(shown, "本机更新验证尚未配置" in shown && "此版本没有内置正式发布公钥" in shown)
        // The cast assumes the labelled view is a Button; it is found because it is shown while
        // disabled.
        assertFalse((texts(update.window.decorView).first { it.text == "明确检查签名与版本记录" } as Button).isEnabled)
        clickText(update, "返回服务工具")
        // Going back finishes this screen rather than starting another one.
        assertTrue(update.isFinishing)
    }
}
