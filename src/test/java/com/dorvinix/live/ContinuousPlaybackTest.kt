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
import android.webkit.WebView
import com.dorvinix.live.stub.LstatStandIn
import com.dorvinix.live.stub.SceneRoutes
import com.dorvinix.live.stub.StubService
import java.io.File
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LstatStandIn::class])
class ContinuousPlaybackTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: StubService
    private var desk: ActivityController<SceneProtocolActivity>? = null
    private var run: ServiceController<SceneContinuousService>? = null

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
        // Without the permission the desk leads to its settings page.
        ShadowSettings.setCanDrawOverlays(false)
        clickText(desk, "显示播报浮窗")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(desk).nextStartedActivity.action)
        assertFalse(SceneContinuousService.overlayVisible(profile))
        ShadowSettings.setCanDrawOverlays(true)
        clickText(desk, "显示播报浮窗")
        assertTrue(SceneContinuousService.overlayVisible(profile))
        clickText(desk, "收起播报浮窗")
        assertFalse(SceneContinuousService.overlayVisible(profile))
        assertTrue(SceneContinuousService.busy())
    }

    private fun webOf(page: CreatorConsoleActivity): WebView? =
        generateSequence(listOf(page.window.decorView)) { views ->
            views.flatMap { (it as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) } ?: emptyList() }
                .ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().singleOrNull()

    @Test
    fun opensTheCommentConsoleWithItsLeaseAndClearsItsFilesOnClose() {
        val desk = started(replies = true)
        idleUntil { SceneContinuousService.playing(profile) }
        val profileDir = File(app.applicationInfo.dataDir, "app_webview_kirin_creator")
        File(profileDir, "Default").mkdirs()
        File(profileDir, "Default/Cookies").writeText("left over")
        // The console's service is bound as the system would bind it.
        val console = Robolectric.buildService(CreatorConsoleService::class.java).create()
        val bind = Intent(app, CreatorConsoleService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, CreatorConsoleService::class.java), console.get().onBind(bind))
        clickText(desk, "连接抖音页面评论")
        val open = shadowOf(desk).nextStartedActivity
        val page = Robolectric.buildActivity(CreatorConsoleActivity::class.java, open).setup()
        // The lease is granted once the service has read the account: the leftover profile is
        // wiped before the page loads, and capture is offered for the running scene.
        idleUntil { webOf(page.get()) != null }
        assertTrue(texts(page.get().window.decorView).any { it.text == "开始采集并自动回复" })
        assertFalse(profileDir.exists())
        assertFalse(CreatorConsoleBroker.lease.idle)
        val web = webOf(page.get())!!
        assertEquals(CreatorConsolePolicy.entry, shadowOf(web).lastLoadedUrl)
        // What the page leaves while open is wiped when the console's process has gone.
        File(profileDir, "Default").mkdirs()
        File(profileDir, "Default/Cookies").writeText("session")
        clickText(page.get(), "关闭并清理")
        assertTrue(page.get().isFinishing)
        page.pause().stop().destroy()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val inbox = CreatorConsoleActivity::class.java.getDeclaredField("inbox").apply { isAccessible = true }.get(page.get()) as Messenger
        shadowOf(inbox.binder as Binder).deathRecipients.forEach { it.binderDied() }
        idleUntil { CreatorConsoleBroker.lease.idle }
        assertFalse(profileDir.exists())
        assertFalse(CreatorConsoleBroker.cleanupError)
        // Capture never began, so the run goes on.
        assertTrue(SceneContinuousService.busy())
    }
}
