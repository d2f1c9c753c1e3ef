/*
 * Exercises VoiceCloneActivity against a StubService: sample import limits, microphone recording,
 * local preview, upload with consent, paid activation, revoke and delete, the scoped instance
 * contract, and recovery of an interrupted journal write. Each test starts a service in connect(),
 * and every media file is reported as 10.5 s long. Clone resources and journals are seeded before
 * the screen opens, and the screen is read back by the text it shows. Service state is read under
 * service.lock.
 */
package com.dorvinix.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.dorvinix.live.stub.CloneRoutes
import com.dorvinix.live.stub.CoreRoutes
import com.dorvinix.live.stub.StubAudio
import com.dorvinix.live.stub.StubService
import java.io.File
import java.io.IOException
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VoiceCloneActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: StubService
    /**
     * Holds the last opened screen so close() can tear it down; it stays null when a test opens
     * nothing.
     */
    private var controller: ActivityController<VoiceCloneActivity>? = null

    @Before
    fun connect() {
        service = startService()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_500, 0) }
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        service.stop()
    }

    private fun open(): VoiceCloneActivity {
        val started = Robolectric.buildActivity(VoiceCloneActivity::class.java).setup()
        controller = started
        // "服务状态" marks the end of the screen's first load.
        return started.get().also { screen -> idleUntil { "服务状态" in screenText(screen) } }
    }

    private fun VoiceCloneActivity.waitFor(text: String) = idleUntil { text in screenText(this) }

    private fun VoiceCloneActivity.importWav(bytes: ByteArray) {
        // A random name gives each import its own file in the cache.
        val file = File(app.cacheDir, "${UUID.randomUUID()}.wav").apply { writeBytes(bytes) }
        clickText(this, "从系统文件导入 WAV")
        val pick = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // Answers the document picker with a file URI, exactly as the system would return a chosen
        // document.
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Clicks [label] and accepts the dialog it opens. */
    private fun VoiceCloneActivity.confirm(label: String): AlertDialog {
        clickText(this, label)
        // The dialog may appear only after background work, so the wait happens before its button
        // is pressed.
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog
    }

    /**
     * Writes under service.lock, the same lock the tests take when they read CloneRoutes state.
     * version selects which contract's state receives the resource.
     */
    private fun seed(state: String, version: Int = 1): CloneRoutes.Resource = synchronized(service.lock) {
        CloneRoutes.Resource(UUID.randomUUID().toString(), "主播小林").also {
            it.change(state)
            CloneRoutes.state(service, version).resources[it.id] = it
        }
    }

    @Test
    fun opensFromMainAndShowsStatusAndConsent() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(main, "云端音色")
        assertEquals(VoiceCloneActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        val text = screenText(open())
        assertTrue(text, "已配置：minimax · cn · speech-clone-01。你可以管理云端音色。" in text)
        assertTrue(CloneRoutes.CONSENT in text)
        // The screen shows the first 16 characters of the consent text's hex value, followed by an
        // ellipsis.
        assertTrue("授权文本校验值 ${CoreRoutes.hex(CloneRoutes.CONSENT).take(16)}…" in text)
        assertTrue("还没有云端音色。" in text)
    }

    @Test
    fun importsOnlyMonoPcm16WavOfTenToThreeHundredSeconds() {
        val screen = open()
        // 9,000 ms is below the 10-second minimum, and a later 22,050 Hz file falls outside the
        // allowed rates, so both show the same rejection.
        screen.importWav(StubAudio.wav(9_000))
        screen.waitFor("请使用完整的 WAV PCM16 单声道、16000/24000 Hz、10–300秒文件")
        screen.importWav(StubAudio.wav(12_000, 22_050))
        screen.waitFor("请使用完整的 WAV PCM16 单声道、16000/24000 Hz、10–300秒文件")
        screen.importWav(StubAudio.wav(10_500, 24_000))
        screen.waitFor("样本已保存在本机")
        // 10.5 s at 24,000 Hz is 252,000 samples × 2 bytes = 504,000 bytes, plus a 44-byte header,
        // giving 504,044 bytes.
        assertTrue("本机样本：24000 Hz · 10.5 秒 · 504,044 字节" in screenText(screen))
    }

    @Test
    fun recordsASampleFromTheMicrophone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A microphone that delivers a full buffer of silence every 2 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Returning sizeInShorts fills every buffer completely, so the recording grows at full
            // speed.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(2)
                return sizeInShorts
            }
        })
        val screen = open()
        clickText(screen, "录制样本")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun press(label: String) = texts(dialog.window!!.decorView).first { it.text.toString() == label }.performClick()
        press("开始录音")
        val scratch = File(app.filesDir, "voice-clone/recording")
        // Waits until the partial file passes 44 + 2 × 24,000 × 11 = 1,056,044 bytes, which is
        // more than 11 s of 16-bit mono audio.
        idleUntil { scratch.walk().any { it.name.endsWith(".part.wav") && it.length() > 44 + 2 * 24_000 * 11L } }
        press("停止并校验录音")
        screen.waitFor("录音已保存为本机样本")
        // The saved length is only required to fall between 10 and 19.9 seconds.
        assertTrue(Regex("本机样本：24000 Hz · 1\\d\\.\\d 秒").containsMatchIn(screenText(screen)))
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun previewsTheLocalSample() {
        val screen = open()
        screen.importWav(StubAudio.wav(10_500))
        screen.waitFor("样本已保存在本机")
        clickText(screen, "试听本机样本")
        screen.waitFor("正在试听本机样本；没有上传或调用云端合成。")
        clickText(screen, "停止试听")
        screen.waitFor("本机样本试听已停止。")
        screen.waitFor("试听本机样本")
    }

    @Test
    fun uploadsAfterConsentAndCreatesTheVoice() {
        val screen = open()
        screen.importWav(StubAudio.wav(10_500))
        screen.waitFor("样本已保存在本机")
        clickText(screen, "上传并创建音色")
        // Without consent checked, the click stops on the consent message.
        assertTrue("请先阅读并勾选上方授权" in screenText(screen))
        texts(screen.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        texts(screen.window.decorView).filterIsInstance<EditText>().single { it.hint == "音色名称" }.setText("主播小林")
        clickText(screen, "上传并创建音色")
        screen.waitFor("音色已创建")
        val text = screenText(screen)
        assertTrue(text, "主播小林 · 已创建，未激活 · 修订 2" in text)
        assertTrue(Regex("上传 · 样本已用于创建 · vc-").containsMatchIn(text))
        assertTrue(Regex("创建 · 已完成 · vc-").containsMatchIn(text))
        // The audio goes up with a PUT to a URL that carries a 36-character upload id.
        assertTrue(service.calls.any { Regex("PUT /v1/voice-clones/uploads/[0-9a-f-]{36}/audio").matches(it) })
        assertTrue("还没有本机样本" in text)
    }

    @Test
    fun activationIsRefusedUnpaidAndPlaysTheFirstSynthesisWhenPaid() {
        // Starts from a voice that exists but has not been activated.
        seed("created_unactivated")
        val screen = open()
        // confirm returns the offer dialog so its message can still be read after it is accepted.
        val offer = screen.confirm("激活「主播小林」（付费）")
        assertTrue(offer.findViewById<TextView>(android.R.id.message)!!.text.contains("激活为付费步骤"))
        screen.waitFor("激活需要付费额度")
        assertTrue(Regex("激活 · 未完成 · vc-").containsMatchIn(screenText(screen)))
        assertTrue("主播小林 · 已创建，未激活" in screenText(screen))

        // With credit available, the same confirmation now activates the voice and plays the first
        // synthesis on the device.
        service.paid = true
        screen.confirm("激活「主播小林」（付费）")
        screen.waitFor("正在本机试听首次合成音频；没有发送到直播间。")
        val text = screenText(screen)
        assertTrue("主播小林 · 可用 · 修订 3" in text)
        assertTrue(Regex("激活 · 已完成 · vc-").containsMatchIn(text))
        assertTrue(service.calls.any { Regex("GET /v1/voice-clones/operations/vc-[0-9a-f]{32}/audio").matches(it) })
    }

    @Test
    fun revokesThenDeletesAVoice() {
        // Only an active voice offers revocation; deletion follows it.
        seed("active")
        val screen = open()
        screen.confirm("撤权「主播小林」")
        screen.waitFor("已撤销授权")
        assertTrue("主播小林 · 已撤权" in screenText(screen))
        screen.confirm("删除「主播小林」")
        screen.waitFor("音色已删除")
        val text = screenText(screen)
        assertTrue("主播小林 · 已删除" in text)
        assertTrue(Regex("撤权 · 已完成 · vc-").containsMatchIn(text))
        assertTrue(Regex("删除 · 已完成 · vc-").containsMatchIn(text))
        // A deleted voice no longer offers deletion.
        assertTrue("删除「主播小林」" !in text)
    }

    @Test
    fun instanceModeReadsAndRevokesThroughTheScopedContract() {
        // The resource lives in version 2 state, which the instance screen reads.
        seed("active", version = 2)
        val intent = Intent(app, VoiceCloneActivity::class.java).putExtra(VoiceCloneActivity.EXTRA_INSTANCE, true)
        val started = Robolectric.buildActivity(VoiceCloneActivity::class.java, intent).setup()
        controller = started
        val screen = started.get()
        screen.waitFor("主播小林 · 可用")
        assertTrue("客户实例：Stub Studio · 实例 ${service.tenantInstanceId.take(8)}" in screenText(screen))
        screen.confirm("撤权「主播小林」")
        screen.waitFor("已撤销授权")
        assertTrue("主播小林 · 已撤权" in screenText(screen))
        assertTrue("GET /v2/voice-clones/revocation-capabilities" in service.calls)
        // No v1 POST proves revocation went only through the scoped contract.
        assertTrue(service.calls.none { it.startsWith("POST /v1/") })
    }

    @Test
    fun recoversAnInterruptedJournalWriteThenCancelsAndForgetsTheOriginal() {
        val requestId = "vc-interrupted-0001"
        val root = File(app.filesDir, "voice-clone/journal")
        // The writer throws on every call, so reserve cannot complete its record.
        val interrupted = VoiceCloneJournal(root, LocalStore(app).profile().namespace) { _, _ -> throw IOException("disk gone") }
        assertThrows(VoiceCloneException::class.java) {
            interrupted.reserve(VoiceCloneRecord(requestId, "upload", "a".repeat(64), "prepared", 1_000L))
        }
        val screen = open()
        // The new screen finds the interrupted reservation and reports it as not written.
        assertTrue(screenText(screen), "本机记录写入中断：上传 $requestId（未写入）" in screenText(screen))
        clickText(screen, "重新写入本机记录")
        screen.waitFor("本机记录已核对")
        assertTrue("上传 · 已准备，未发送 · $requestId" in screenText(screen))
        // Cancelling the original before forgetting it is what leaves the service holding the
        // cancelled id.
        screen.confirm("取消 $requestId")
        screen.waitFor("原操作已取消")
        assertTrue("上传 · 已取消 · $requestId" in screenText(screen))
        clickText(screen, "忘记 $requestId")
        screen.waitFor("没有本机操作记录。")
        // The service keeps the cancelled id, so a late original with it is refused.
        assertEquals("cancelled", synchronized(service.lock) { CloneRoutes.state(service, 1).uploads[requestId]?.state })
    }
}
