/*
 * Runs LiveCheckActivity against a stub service from product selection to synthesized speech. The
 * flow is: read the setup, pick a product, ask a question, read the reply in full, tick the
 * confirmation and choose a voice, then synthesize. Speech is charged in characters, audio is
 * cached in a live-check- folder under cacheDir, and that folder is emptied when the activity is
 * destroyed. An unpaid service refuses speech, and nothing is spoken or cached.
 */
package com.dorvinix.live

import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import com.dorvinix.live.stub.RehearsalRoutes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class LiveCheckActivityTest {
    @Test
    fun aLiveCheckRunsFromSetupToASpokenReply() {
        val service = startService()
        val controller = Robolectric.buildActivity(LiveCheckActivity::class.java)
        try {
            service.paid = true
            service.addProduct("羊毛大衣", "双面羊毛，三色可选")
            // Gives every media source a 2000 ms duration with no preparation delay, so local
            // playback can start under Robolectric.
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
            val activity = controller.setup().get()
            clickText(activity, "读取联调准备")
            idleUntil { "请选择商品" in screenText(activity) }
            // The paid stub reports a 100000 character balance; the unpaid one in the next test
            // reports 0.
            assertTrue(screenText(activity).contains("语音字符余额 100000"))
            clickText(activity, "商品 · 羊毛大衣")
            idleUntil { "已选择 羊毛大衣" in screenText(activity) }
            assertTrue(screenText(activity).contains("双面羊毛，三色可选"))
            texts(activity.window.decorView).filterIsInstance<EditText>()[0].setText("有几个颜色？")
            clickText(activity, "生成测试回复")
            idleUntil { "请完整阅读回复" in screenText(activity) }
            val reply = RehearsalRoutes.state(service).replies.values.single().getString("text")
            assertTrue(screenText(activity).contains(reply))
            texts(activity.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("我已完整阅读") }.isChecked = true
            texts(activity.window.decorView).filterIsInstance<RadioButton>().first { it.text == "温暖女声" }.isChecked = true
            clickText(activity, "合成并试听")
            idleUntil { "正在本机试听" in screenText(activity) }
            // The charge equals the reply's length in characters.
            assertEquals(reply.length.toLong(), RehearsalRoutes.state(service).spoken)
            val cached = activity.cacheDir.listFiles()!!.single { it.name.startsWith("live-check-") }
            assertEquals(1, cached.listFiles()!!.count { it.name.matches(Regex("reply-.*\\.mp3")) })
            controller.pause().stop().destroy()
            // Destroying the activity deletes the cached reply audio.
            assertEquals(0, cached.listFiles()!!.size)
        } finally {
            service.stop()
        }
    }

    @Test
    fun speechWaitsForTheReviewAndIsRefusedWhileUnpaid() {
        val service = startService()
        val controller = Robolectric.buildActivity(LiveCheckActivity::class.java)
        try {
            service.addProduct("保温杯", "316 不锈钢")
            val activity = controller.setup().get()
            clickText(activity, "读取联调准备")
            idleUntil { "请选择商品" in screenText(activity) }
            assertTrue(screenText(activity).contains("语音字符余额 0"))
            clickText(activity, "商品 · 保温杯")
            idleUntil { "已选择 保温杯" in screenText(activity) }
            texts(activity.window.decorView).filterIsInstance<EditText>()[0].setText("能装开水吗？")
            clickText(activity, "生成测试回复")
            idleUntil { "请完整阅读回复" in screenText(activity) }
            texts(activity.window.decorView).filterIsInstance<RadioButton>().first { it.text == "温暖女声" }.isChecked = true
            clickText(activity, "合成并试听")
            // Without the read confirmation the screen refuses at once, and no speech request is
            // sent.
            assertTrue(screenText(activity).contains("请先完整阅读并确认回复。"))
            assertTrue(service.calls.none { it == "POST /v1/instance-live-check/speech" })
            texts(activity.window.decorView).filterIsInstance<CheckBox>().first { it.text.startsWith("我已完整阅读") }.isChecked = true
            clickText(activity, "合成并试听")
            // With the confirmation ticked, the unpaid service refuses with an insufficient
            // balance message and charges nothing.
            idleUntil { "语音字符余额不足。" in screenText(activity) }
            assertEquals(0L, RehearsalRoutes.state(service).spoken)
            // Every live-check folder stays empty, so no audio was cached.
            assertTrue(activity.cacheDir.listFiles()!!.filter { it.name.startsWith("live-check-") }.all { it.listFiles()!!.isEmpty() })
        } finally {
            controller.pause().stop().destroy()
            service.stop()
        }
    }
}
