/*
 * Drives SceneProtocolActivity under Robolectric against a StubService that is started fresh for
 * each test, tapping the same labelled views a user would. connect() seeds one script and selects
 * it in LocalStore before any desk opens, so every desk opened with no extras has content to read.
 * open() waits until desk.life.busy() is false. The run and confirm helpers click a label, accept
 * its AlertDialog in the confirm case, and then wait the same way, so each assertion sees a
 * finished task. Tests check the text on screen, and also the service's recorded calls and the
 * SceneRoutes state it keeps.
 */
package com.dorvinix.live

import android.app.AlertDialog
import android.widget.EditText
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import com.dorvinix.live.stub.SceneRoutes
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SceneProtocolActivityTest {
    /**
     * Rebuilt for each test by connect(), so calls and creations recorded by one test never reach
     * another.
     */
    private lateinit var service: StubService
    private lateinit var scriptId: String
    /**
     * Holds the most recently opened desk so close() can tear it down; it stays null when a test
     * never calls open(), and the safe calls then do nothing.
     */
    private var controller: ActivityController<SceneProtocolActivity>? = null

    @Before
    fun connect() {
        // startService saves the endpoint and token into LocalStore, so it has to run before the
        // script is selected and before any activity reads the connection.
        service = startService()
        // The second sentence of this script text is what the playback test expects on screen
        // after the first segment is acknowledged.
        scriptId = service.addScript("春季新品", "欢迎来到直播间。今天介绍春季新品。").getString("id")
        // Selecting the script in LocalStore is the only place the desk learns what to read, since
        // every desk here starts without extras.
        LocalStore(RuntimeEnvironment.getApplication()).selectedScript = scriptId
    }

    @After
    fun close() {
        // Tears down the desk before stopping the service, so the activity's lifecycle still runs
        // while its service is up.
        controller?.pause()?.stop()?.destroy()
        service.stop()
    }

    /** Opens the desk as its callers do, with no extras; [fromMain] goes through the entry screen's button. */
    private fun open(fromMain: Boolean = false): SceneProtocolActivity {
        // With fromMain, the desk gets the exact intent MainActivity started from its button, and
        // the assert pins that it carries no extras; otherwise buildActivity receives a null
        // intent.
        val intent = if (fromMain) {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            clickText(main, "导演台")
            shadowOf(main).nextStartedActivity.also { assertEquals(null, it.extras) }
        } else null
        // setup() runs the desk through create, start and resume. The wait on life.busy() then
        // lets any startup load finish before the test clicks.
        val started = Robolectric.buildActivity(SceneProtocolActivity::class.java, intent).setup()
        controller = started
        return started.get().also { desk -> idleUntil { !desk.life.busy() } }
    }

    /**
     * For labels that start a task without a confirmation dialog; waits until the desk reports it
     * is no longer busy.
     */
    private fun SceneProtocolActivity.run(label: String) {
        clickText(this, label)
        idleUntil { !life.busy() }
    }

    /** Clicks [label], accepts its confirmation and waits for the task. */
    private fun SceneProtocolActivity.confirm(label: String) {
        clickText(this, label)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !life.busy() }
    }

    /**
     * Sets isChecked directly rather than clicking, so any checked-change listener still runs.
     * Only shown views are searched, which is why tests expand a section first; first() throws
     * when nothing matches.
     */
    private fun SceneProtocolActivity.check(label: String) {
        texts(window.decorView).filterIsInstance<android.widget.CompoundButton>().first { it.text == label }.isChecked = true
    }

    private fun SceneProtocolActivity.type(hint: String, value: String) {
        // Fields are matched by their hint, not their text, because a fresh field has no text.
        val field = texts(window.decorView).filterIsInstance<EditText>().first { it.hint == hint }
        field.setText(value)
    }

    /** The view labelled [text], shown or not. */
    private fun button(desk: SceneProtocolActivity, text: String): android.view.View {
        // Unlike texts(), this walk also enters hidden views, so a disabled or invisible button
        // can still have its state asserted; it returns the first match depth first.
        fun walk(view: android.view.View): android.view.View? = when {
            view is android.widget.TextView && view.text.toString() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
            else -> null
        }
        return walk(desk.window.decorView) ?: throw AssertionError("no \"$text\"")
    }

    private fun shown(desk: SceneProtocolActivity, text: String) =
        assertTrue("\"$text\" not on screen:\n${screenText(desk)}", screenText(desk).contains(text))

    @Test
    fun readsContentWithTheChosenOptions() {
        val desk = open(fromMain = true)
        clickText(desk, "改写与回复 · 展开")
        desk.check("实时改写话术")
        desk.type("改写风格", "亲切口语")
        clickText(desk, "场控互动 · 展开")
        desk.check("点赞感谢")
        clickText(desk, "报时 · 展开")
        // 600 seconds is expected back as "every 10 minutes" in the review summary (600 / 60 =
        // 10).
        desk.type("报时间隔秒数", "600")
        desk.run("读取资料并审核")
        shown(desk, "话术：春季新品（版本 1）")
        shown(desk, "实时改写：亲切口语")
        shown(desk, "点赞感谢：开启")
        shown(desk, "报时：每 10 分钟")
        shown(desk, "资料已审核，请核对后创建演练场次。")
    }

    @Test
    fun reviewsAndCreatesARehearsalScene() {
        val desk = open()
        desk.run("读取资料并审核")
        desk.confirm("创建演练场次")
        shown(desk, "演练场次已创建")
        // single() asserts the service recorded exactly one creation; its ids are what both desks
        // must show.
        val creation = SceneRoutes.state(service).creations.values.single()
        shown(desk, "已创建场次 ${creation.sessionId}")
        // Reopened with no extras, the desk finds the same original in its journal.
        controller?.pause()?.stop()?.destroy()
        val again = open()
        // The reopened desk does not start on the review tab, so the test switches tabs before
        // reading the journal line.
        clickText(again, "审核")
        shown(again, "原编号 ${creation.requestId}，已创建场次 ${creation.sessionId}")
        clickText(again, "播报")
        shown(again, "本场已就绪")
    }

    @Test
    fun anEditedReportTextDropsTheReview() {
        val desk = open()
        desk.run("读取资料并审核")
        // Enabled only after a successful review, giving the later assertFalse a baseline.
        assertTrue(button(desk, "创建演练场次").isEnabled)
        clickText(desk, "配置")
        clickText(desk, "报时 · 展开")
        desk.type("报时模板（可用 {hour}、{minute}）", "北京时间{hour}点{minute}分。")
        shown(desk, "报时内容已改变，请重新审核。")
        assertFalse(button(desk, "创建演练场次").isEnabled)
    }

    @Test
    fun refusesAReviewWithAnOptionOutOfRange() {
        val desk = open()
        clickText(desk, "冷场提示 · 展开")
        desk.check("开启冷场提示")
        // A 60-second idle interval is refused by the desk itself, before any request for content
        // is made.
        desk.type("间隔秒数", "60")
        desk.run("读取资料并审核")
        shown(desk, "scene_idle_settings_invalid")
        // Proves the refusal came before the network: no content request appears among the calls
        // the service logged.
        assertFalse(service.calls.any { it.startsWith("GET /v1/session-creations/content") })
        assertFalse(button(desk, "创建演练场次").isEnabled)
    }

    /**
     * Reviews and creates a rehearsal scene with the default options, for tests that start from an
     * existing creation.
     */
    private fun created(): SceneProtocolActivity = open().apply {
        run("读取资料并审核")
        confirm("创建演练场次")
    }

    @Test
    fun queriesAndCancelsAnOriginalWhoseCreationFailed() {
        // Makes the service refuse creations, so the desk sees a 503 and keeps the original as an
        // unconfirmed result.
        SceneRoutes.state(service).refuseCreations = "scene_maintenance"
        val desk = created()
        shown(desk, "服务返回 503")
        shown(desk, "创建结果待确认")
        desk.run("按原编号查询")
        // The service never saw this original.
        shown(desk, "服务返回 404")
        // The cancel goes to the service under the original id, and the single recorded creation
        // is then marked cancelled.
        desk.confirm("取消创建")
        shown(desk, "已取消，请结束本机记录")
        assertTrue(SceneRoutes.state(service).creations.values.single().cancelled)
        // Ending the cancelled local record is what frees the desk to create a new scene.
        desk.confirm("结束已取消的本机记录")
        shown(desk, "本机记录：无，可以创建新的演练场次。")
    }

    @Test
    fun observesPreflightsAndRunsTheScene() {
        val desk = created()
        clickText(desk, "播报")
        desk.run("读取本场状态")
        shown(desk, "本场已就绪")
        desk.run("检查语音与 AI 配置")
        shown(desk, "本场语音与AI配置检查通过。")
        desk.confirm("开始演练")
        shown(desk, "演练进行中")
        shown(desk, "欢迎来到直播间。")
        desk.confirm("暂停")
        shown(desk, "演练已暂停")
        desk.confirm("继续")
        shown(desk, "演练进行中")
        desk.run("查询运行操作")
        shown(desk, "已查询运行操作。")
        desk.confirm("停止本场")
        shown(desk, "本场已停止")
        // The newest observation decides: a stopped scene offers no running actions.
        assertTrue(button(desk, "结束已停止的本机记录").isEnabled)
        assertFalse(button(desk, "开始连续播报").isEnabled)
        desk.confirm("结束已停止的本机记录")
        shown(desk, "本机记录已结束。")
        // The service's own record must end as stopped, not just the desk's display.
        assertEquals("stopped", SceneRoutes.state(service).creations.values.single().status)
    }

    @Test
    fun postsARehearsalCommentAndAnInteraction() {
        val desk = open()
        clickText(desk, "改写与回复 · 展开")
        desk.check("段落结束后 AI 回复评论")
        clickText(desk, "场控互动 · 展开")
        desk.check("点赞感谢")
        desk.run("读取资料并审核")
        desk.confirm("创建演练场次")
        clickText(desk, "播报")
        desk.run("读取播报进度")
        desk.confirm("开始演练")
        clickText(desk, "演练评论 · 展开")
        desk.type("评论内容", "这款适合敏感肌吗？")
        desk.run("发送演练评论")
        // The comment is echoed with its queue outcome on the following line.
        shown(desk, "演练评论：这款适合敏感肌吗？\n已进入待处理队列")
        clickText(desk, "演练互动 · 展开")
        desk.check("点赞感谢")
        desk.run("发送演练互动")
        shown(desk, "演练互动：点赞感谢 · 演练观众\n已排队")
    }

    @Test
    fun repairsTheLocalJournal() {
        // A creation whose journal write was interrupted before the replace leaves its intent.
        val app = RuntimeEnvironment.getApplication()
        // Turns journal bytes into a map through BundleJson, as the flow needs to read records
        // back.
        val decode: (ByteArray) -> Map<String, Any?> = { BundleJson.map(JSONObject(BundleJson.utf8(it))) }
        // A replace that always throws leaves the written intent in place but never completes the
        // journal write.
        val interrupted = object : SceneCreationIO() {
            override fun replace(source: File, target: File) = throw IOException("interrupted")
        }
        // The flow uses the same namespace and files under filesDir as the app's profile, so the
        // desk opened afterwards reads the journal this broken write left behind.
        val flow = SceneProtocolFlow(SceneProtocolApi(service.endpoint, service.token, false), LocalStore(app).profile().namespace, false, {
            SceneProtocolJournal(File(app.filesDir, "scene-protocol-journal"), File(app.filesDir, "scene-creation-journal"), it, interrupted)
        }, decode, { true })
        // Runs content, review and create in order; create is expected to fail at the journal
        // replace, not at the service.
        val failure = runCatching { flow.create(flow.review(flow.content(scriptId))) }.exceptionOrNull()
        // The cast throws if the failure is another exception type or null, so the code is only
        // compared after a SceneProtocolException.
        assertEquals("scene_protocol_write_unconfirmed", (failure as SceneProtocolException).code)
        val desk = open()
        shown(desk, "本机记录写入未完成，请先修复本机记录。")
        clickText(desk, "审核")
        // Repair has to run before anything else; the repaired record then shows up as a creation
        // whose outcome is unconfirmed.
        desk.confirm("修复本机记录")
        shown(desk, "本机记录已修复。")
        shown(desk, "创建结果待确认")
    }

    @Test
    fun generatesDownloadsPlaysAndAcknowledgesOneSegment() {
        // Every media file reports a length of 600 ms, so the downloaded segment finishes after a
        // few looper advances.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
        // Segment generation needs paid credit from the service.
        service.paid = true
        val desk = created()
        clickText(desk, "播报")
        desk.run("读取播报进度")
        desk.confirm("开始演练")
        clickText(desk, "本段语音 · 展开")
        desk.confirm("生成本段语音")
        shown(desk, "状态：可播放")
        desk.run("下载并播放本段")
        // The segment plays on the main looper's clock while its checks run on the worker.
        val end = System.currentTimeMillis() + 30_000
        // Each round advances the main looper's clock by 100 ms and sleeps so the worker can run
        // its checks; after 30 s it fails and prints the screen.
        while (!screenText(desk).contains("本段已播完，请确认本段进度。")) {
            check(System.currentTimeMillis() < end) { screenText(desk) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        desk.confirm("确认本段已播完")
        shown(desk, "本段已确认播完。")
        // Acknowledging the first segment brings up the script's next sentence.
        shown(desk, "今天介绍春季新品。")
    }
}
