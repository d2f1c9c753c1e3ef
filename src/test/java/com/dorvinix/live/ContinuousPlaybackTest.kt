package com.dorvinix.live

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Looper
import android.os.Messenger
import android.os.Process
import android.provider.Settings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.dorvinix.live.stub.ContinuousRoutes
import com.dorvinix.live.stub.SceneRoutes
import com.dorvinix.live.stub.StubService
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ContinuousPlaybackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: StubService
    private var desk: ActivityController<SceneProtocolActivity>? = null
    private var run: ServiceController<SceneContinuousService>? = null
    private var console: ActivityController<CreatorConsoleActivity>? = null

    @Before
    fun connect() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600, 0) }
        service = startService()
        service.paid = true
        val script = service.addScript("春季新品", "欢迎来到直播间。今天介绍春季新品。")
        LocalStore(app).selectedScript = script.getString("id")
    }

    @After
    fun close() {
        console?.let(::consoleProcessEnds)
        // The run's owner is static: it is let go before the next test starts its own.
        SceneContinuousService.stopCurrent()
        playUntil { !SceneContinuousService.busy() }
        run?.destroy()
        desk?.pause()?.stop()?.destroy()
        service.stop()
    }

    private val profile get() = LocalStore(app).profile()
    private fun creation() = SceneRoutes.state(service).creations.values.single()

    /** Clicks [label], accepts its confirmation and waits for the desk's task. */
    private fun SceneProtocolActivity.confirm(label: String) {
        clickText(this, label)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { !life.busy() }
    }

    /** Idles the main looper while letting its clock run, so segments play, until [cond] holds. */
    private fun playUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met; status: ${SceneContinuousService.status(profile)}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /** A running rehearsal on the desk, then 开始连续播报; the begin intent starts the service as the system would. */
    private fun started(replies: Boolean = false): SceneProtocolActivity {
        val controller = Robolectric.buildActivity(SceneProtocolActivity::class.java).setup()
        desk = controller
        val desk = controller.get()
        idleUntil { !desk.life.busy() }
        if (replies) {
            clickText(desk, "改写与回复 · 展开")
            texts(desk.window.decorView).filterIsInstance<android.widget.CompoundButton>()
                .first { it.text == "段落结束后 AI 回复评论" }.isChecked = true
        }
        clickText(desk, "读取资料并审核")
        idleUntil { !desk.life.busy() }
        desk.confirm("创建演练场次")
        clickText(desk, "播报")
        clickText(desk, "读取播报进度")
        idleUntil { !desk.life.busy() }
        desk.confirm("开始演练")
        clickText(desk, "连续播报 · 展开")
        desk.confirm("开始连续播报")
        val begin = shadowOf(app).nextStartedService
        assertEquals("begin", begin.action)
        run = Robolectric.buildService(SceneContinuousService::class.java, begin).create().startCommand(0, 1)
        return desk
    }

    @Test
    fun playsEachSegmentToItsAcknowledgementAndFinishes() {
        started()
        playUntil { creation().cue == 1 }
        // The first segment was generated, played through and acknowledged; the run goes on.
        assertEquals(1, creation().speech.size)
        playUntil { !SceneContinuousService.busy() }
        assertEquals(2, creation().cue)
        assertEquals("上次连续播报结果\n当前话术已连续播完，共 2 段。", SceneContinuousService.status(profile))
        assertTrue(shadowOf(run!!.get()).isStoppedBySelf)
    }

    @Test
    fun stopsFromTheNotificationAction() {
        started()
        idleUntil { SceneContinuousService.playing(profile) }
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(731)
        notification.actions.single { it.title == "停止播报" }.actionIntent.send()
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        run!!.withIntent(stop).startCommand(0, 2)
        idleUntil { !SceneContinuousService.busy() }
        assertEquals("上次连续播报结果\n连续播报已停止；原场次和语音记录保留。", SceneContinuousService.status(profile))
        // The segment under way was not acknowledged.
        assertEquals(0, creation().cue)
        assertTrue(shadowOf(run!!.get()).isStoppedBySelf)
    }

    @Test
    fun diagnosticsShowTheLocalOutputState() {
        val entry = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(entry, "本机播报输出诊断")
        val page = Robolectric.buildActivity(PlaybackDiagnosticsActivity::class.java, shadowOf(entry).nextStartedActivity).setup().get()
        assertTrue(screenText(page).contains("实际播报路由：未知（播放服务未运行）"))
    }

    @Test
    fun showsAndDismissesTheOverlay() {
        val desk = started()
        idleUntil { SceneContinuousService.playing(profile) }
        // The run owns the scene: the desk's own requests wait until it stops.
        assertFalse(texts(desk.window.decorView).single { it.text == "读取播报进度" }.isEnabled)
        // Without the permission the desk leads to its settings page.
        ShadowSettings.setCanDrawOverlays(false)
        clickText(desk, "显示播报浮窗")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(desk).nextStartedActivity.action)
        assertFalse(SceneContinuousService.overlayVisible(profile))
        ShadowSettings.setCanDrawOverlays(true)
        clickText(desk, "显示播报浮窗")
        assertTrue(SceneContinuousService.overlayVisible(profile))
        // The desk's tick enables 收起 once the overlay's window is attached.
        playUntil { texts(desk.window.decorView).single { it.text == "收起播报浮窗" }.isEnabled }
        clickText(desk, "收起播报浮窗")
        assertFalse(SceneContinuousService.overlayVisible(profile))
        assertTrue(SceneContinuousService.busy())
    }

    private fun webOf(page: CreatorConsoleActivity): WebView? =
        generateSequence(listOf(page.window.decorView)) { views ->
            views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().singleOrNull()

    /** The console opened from the desk, its service bound as the system would bind it, once its lease is granted. */
    private fun openConsole(desk: SceneProtocolActivity): Pair<ActivityController<CreatorConsoleActivity>, WebView> {
        val bound = Robolectric.buildService(CreatorConsoleService::class.java).create()
        val bind = Intent(app, CreatorConsoleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, CreatorConsoleService::class.java), bound.get().onBind(bind))
        // The desk's tick enables it once the service owns the run.
        playUntil { texts(desk.window.decorView).single { it.text == "连接抖音页面评论" }.isEnabled }
        clickText(desk, "连接抖音页面评论")
        val page = Robolectric.buildActivity(CreatorConsoleActivity::class.java, shadowOf(desk).nextStartedActivity).setup()
        console = page
        idleUntil { webOf(page.get()) != null }
        return page to webOf(page.get())!!
    }

    /**
     * The console's process ends as on a device once its activity is gone: the service sees its
     * client's binder die, and the process's one-instance flag goes with it.
     */
    private fun consoleProcessEnds(page: ActivityController<CreatorConsoleActivity>) {
        console = null
        page.pause().stop().destroy()
        val inbox = CreatorConsoleActivity::class.java.getDeclaredField("inbox").apply { isAccessible = true }.get(page.get()) as Messenger
        shadowOf(inbox.binder as Binder).deathRecipients.forEach { it.binderDied() }
        CreatorConsoleActivity::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        idleUntil { CreatorConsoleBroker.lease.idle }
    }

    @Test
    fun opensTheCommentConsoleWithItsLeaseAndClearsItsFilesOnClose() {
        val desk = started(replies = true)
        idleUntil { SceneContinuousService.playing(profile) }
        val profileDir = File(app.applicationInfo.dataDir, "app_webview_kirin_creator")
        File(profileDir, "Default").mkdirs()
        File(profileDir, "Default/Cookies").writeText("left over")
        val (page, web) = openConsole(desk)
        // The lease is granted once the service has read the account: the leftover profile is
        // wiped before the page loads, and capture is offered for the running scene.
        assertTrue(texts(page.get().window.decorView).any { it.text == "开始采集并自动回复" })
        assertFalse(profileDir.exists())
        assertFalse(CreatorConsoleBroker.lease.idle)
        assertEquals(CreatorConsolePolicy.entry, shadowOf(web).lastLoadedUrl)
        // A second launch finishes at once and leaves the running console's process alone.
        Robolectric.buildActivity(CreatorConsoleActivity::class.java, page.intent).create().destroy()
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        // What the page leaves while open is wiped when the console's process has gone.
        File(profileDir, "Default").mkdirs()
        File(profileDir, "Default/Cookies").writeText("session")
        clickText(page.get(), "关闭并清理")
        assertTrue(page.get().isFinishing)
        consoleProcessEnds(page)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(CreatorConsoleBroker.lease.idle)
        assertFalse(profileDir.exists())
        assertFalse(CreatorConsoleBroker.cleanupError)
        // Capture never began, so the run goes on.
        assertTrue(SceneContinuousService.busy())
    }

    /** Stands for the creator page: answers the latest script the console ran as the page's own scripts would. */
    private class Page(val web: WebView, val room: String) {
        var comments = listOf<Pair<String, String>>()
        private var answered: ValueCallback<String>? = null
        private val probe = web.context.assets.open("creator-room-probe.js").bufferedReader().use { it.readText() }

        fun answer() {
            val callback = shadowOf(web).lastEvaluatedJavascriptCallback ?: return
            if (callback === answered) return
            answered = callback
            val value = if (shadowOf(web).lastEvaluatedJavascript.startsWith("($probe)")) {
                JSONObject().put("status", "live").put("roomId", room)
            } else {
                JSONObject().put("version", 1).put("source", "page_preview").put("status", "matched")
                    .put("comments", JSONArray(comments.map { JSONObject().put("name", it.first).put("text", it.second) }))
            }
            callback.onReceiveValue(JSONObject.quote(value.toString()))
        }
    }

    @Test
    fun previewsAndCapturesVisiblePageCommentsIntoTheRun() {
        LocalStore(app).selectedScript = service.addScript("长稿", "第一段。第二段。第三段。第四段。第五段。第六段。").getString("id")
        val desk = started(replies = true)
        idleUntil { SceneContinuousService.playing(profile) }
        val (console, web) = openConsole(desk)
        shadowOf(web).webViewClient.onPageFinished(web, CreatorConsolePolicy.entry)
        val page = Page(web, "7312345678901234567")
        page.comments = listOf("小王" to "这个多少钱？")
        // The page is read only while its window is shown in front. The host never reports an app
        // window as shown; the test does, as the window manager would.
        val root = console.get().window.decorView.parent as android.view.ViewRootImpl
        android.view.ViewRootImpl::class.java.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(root, true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowViewRootImpl>(root).callWindowFocusChanged(true)
        playUntil { texts(console.get().window.decorView).single { it.text == "预览页面评论" }.isEnabled }
        clickText(console.get(), "预览页面评论")
        // The console ran the packaged preview script; the page's answer is shown, not sent.
        assertEquals(app.assets.open("creator-comment-preview.js").bufferedReader().use { it.readText() },
            shadowOf(web).lastEvaluatedJavascript)
        page.answer()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { "小王\n这个多少钱？" in it.text })
        ShadowDialog.getLatestDialog().dismiss()
        clickText(console.get(), "开始采集并自动回复")
        web.viewTreeObserver.dispatchOnPreDraw()
        // The room probe binds the live room at the next segment boundary; the first read is the
        // baseline, and only a comment after it goes to the scene.
        playUntil { page.answer(); ContinuousRoutes.state(service).rooms.isNotEmpty() }
        assertEquals("https://buyin.jinritemai.com" to "7312345678901234567", ContinuousRoutes.state(service).rooms.values.single())
        page.comments = page.comments + ("小李" to "有优惠吗？")
        playUntil { page.answer(); creation().comments.isNotEmpty() }
        val sent = creation().comments.values.single().body
        assertEquals("小李", sent["userName"])
        assertEquals("有优惠吗？", sent["question"])
        assertEquals("7312345678901234567", (sent["observation"] as Map<*, *>)["roomId"])
        assertTrue(SceneContinuousService.busy())
    }
}
