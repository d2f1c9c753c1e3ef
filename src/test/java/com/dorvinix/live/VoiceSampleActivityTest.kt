/*
 * Robolectric tests that drive VoiceSampleActivity against a StubService that is started before
 * each test and stopped after it. They cover recording with consent, WAV import checks, previewing
 * and deleting a stored sample, and the audition path from submit to archive. Each test acts
 * through visible text and hints and waits on the screen text before it asserts. Results are also
 * read from disk under filesDir, so the screen must write its samples and audition journal there
 * for the assertions to find them.
 */
package com.dorvinix.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import com.dorvinix.live.stub.SampleRoutes
import com.dorvinix.live.stub.StubAudio
import com.dorvinix.live.stub.StubService
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class VoiceSampleActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: StubService
    private val files = VoiceSampleFiles(File(app.filesDir, "voice-samples"))

    @Before
    fun connect() {
        // Each test gets its own service, and owner() reads that service's endpoint and tenant
        // fields, so owner() must only be called after this assignment.
        service = startService()
    }

    @After
    fun stop() = service.stop()

    /** The sample scope of the stand-in's customer, as the screen derives it once verified. */
    private fun owner() = VoiceSamplePolicy.customerScope(service.endpoint,
        CreditInstanceAccount(service.tenantId, service.tenantName, service.tenantInstanceId, service.credentialId, service.role))

    /**
     * setup() takes the activity through create, start and resume. The call then waits until the
     * screen reports the local library as read, so no test clicks before the saved samples are
     * listed.
     */
    private fun open(): Activity = Robolectric.buildActivity(VoiceSampleActivity::class.java).setup().get().also { activity ->
        idleUntil { "本机样本库已读取" in screenText(activity) }
    }

    /**
     * Checks the positive button's label before clicking it, so a test fails rather than
     * confirming some other dialog that happens to be the newest.
     */
    private fun confirmDialog(label: String) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).also { assertEquals(label, it.text) }.performClick()
    }

    /**
     * Names the sample, ticks the screen's only checkbox and saves, then waits for the saved
     * message. single() fails if the screen shows no checkbox or more than one.
     */
    private fun saveAs(activity: Activity, name: String) {
        texts(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "例如：本人讲解声音" }.setText(name)
        texts(activity.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        clickText(activity, "保存到当前身份样本库")
        idleUntil { "样本和授权记录已保存在本机" in screenText(activity) }
    }

    @Test
    fun aRecordingIsCheckedAndSavedOnlyWithItsConsent() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = open()
        clickText(activity, "录制声音样本")
        // ShadowAudioRecord hands out full buffers, so capture stops itself at the 10 s cap.
        idleUntil { "格式校验通过，尚未保存" in screenText(activity) }
        assertTrue(screenText(activity).contains("待保存 · 10.00秒 · 16000 Hz"))
        texts(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "例如：本人讲解声音" }.setText("本人讲解")
        // This first save has a name but the consent box is still unticked, so it must be refused
        // with the consent prompt. saveAs then ticks the box, and the same recording saves.
        clickText(activity, "保存到当前身份样本库")
        idleUntil { "请先确认声音本人授权。" in screenText(activity) }
        saveAs(activity, "本人讲解")
        val saved = files.list(owner()).samples.single()
        assertEquals("本人讲解" to "recording", saved.name to saved.source)
        assertTrue(screenText(activity).contains("已保存 1/20"))
    }

    @Test
    fun anImportRefusesAFileThatIsNotAUsableWavAndTakesAWav() {
        val activity = open()
        // Simulates one document pick. The URI is backed by the given bytes, the import button
        // must launch ACTION_OPEN_DOCUMENT, and the result hands that URI back with RESULT_OK.
        fun pick(name: String, bytes: ByteArray) {
            val document = Uri.parse("content://com.android.externalstorage.documents/document/$name")
            shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(bytes) }
            clickText(activity, "从系统文件导入 WAV")
            idleUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        // Three picks in order. Bytes that are not a WAV fail the structure check, a well-formed
        // WAV fails on its duration, and only the third file reaches the unsaved-pass state and is
        // saved with source fileImport.
        pick("song.mp3", StubAudio.mp3())
        idleUntil { "WAV结构不完整或声明长度不一致。" in screenText(activity) }
        pick("short.wav", StubAudio.wav(1_000))
        idleUntil { "声音样本必须为3–10秒，按实际PCM帧数校验。" in screenText(activity) }
        pick("voice.wav", StubAudio.wav(4_000, 24_000))
        idleUntil { "格式校验通过，尚未保存" in screenText(activity) }
        saveAs(activity, "导入讲解")
        assertEquals("fileImport", files.list(owner()).samples.single().source)
    }

    @Test
    fun aSavedSampleIsPreviewedAndDeleted() {
        // Stored directly, without going through the screen, so open() must list it from disk.
        files.save(owner(), "直播口播", "fileImport", true, StubAudio.wav(5_000))
        // Gives every media source a 5000 ms duration and no preparation delay, so
        // ShadowMediaPlayer can play the preview.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        val activity = open()
        clickText(activity, "试听：直播口播")
        idleUntil { "正在试听本机样本" in screenText(activity) }
        clickText(activity, "立即停止试听")
        assertTrue(screenText(activity).contains("样本试听已停止"))
        clickText(activity, "删除：直播口播")
        // Deleting asks for confirmation first. The sample is only gone after the 删除 button is
        // clicked.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        confirmDialog("删除")
        idleUntil { "还没有可用的本机样本。" in screenText(activity) }
        assertTrue(files.list(owner()).samples.isEmpty())
    }

    @Test
    fun anAuditionIsSubmittedThenCheckedPlayedAndArchived() {
        val activity = open()
        texts(activity.window.decorView).filterIsInstance<EditText>().first { it.hint == "试听文本（1–1000字）" }.setText("欢迎来到直播间")
        clickText(activity, "读取可试听声音")
        idleUntil { "共 ${SampleRoutes.voices.size} 种声音。" in screenText(activity) }
        clickText(activity, "准备试听")
        idleUntil { "试听已准备，尚未提交" in screenText(activity) }
        // Preparing only shows the chosen voice and the exact text. Submitting still needs the
        // confirm dialog below.
        assertTrue(screenText(activity).contains("待确认：温柔女声\n欢迎来到直播间"))
        clickText(activity, "确认提交试听")
        confirmDialog("确认提交")
        idleUntil { "试听已提交" in screenText(activity) }
        assertTrue(screenText(activity).contains("处理中（running）"))
        // The original was journaled on this device before the checked submit went out.
        assertEquals(1, File(app.filesDir, "voice-audition/${owner()}").listFiles()!!.count { it.name.endsWith(".pending") })
        assertTrue(service.calls.contains("POST /v1/voice-audition/submit-checked"))
        clickText(activity, "核对")
        idleUntil { "已核对（ready）· 温柔女声" in screenText(activity) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        clickText(activity, "播放结果")
        idleUntil { "正在播放试听结果" in screenText(activity) }
        clickText(activity, "立即停止试听")
        // A second check after playback must report the audition as expired, and archiving is then
        // done from that state.
        clickText(activity, "核对")
        idleUntil { "已核对（expired）" in screenText(activity) }
        clickText(activity, "归档")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        confirmDialog("确认归档")
        idleUntil { "试听已归档" in screenText(activity) }
        assertTrue(screenText(activity).contains("本机已归档"))
        assertEquals(1, File(app.filesDir, "voice-audition/${owner()}").listFiles()!!.count { it.name.endsWith(".archived") })
    }
}
