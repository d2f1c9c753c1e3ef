/*
 * Tests PlaybackService against a paid StubService and collects every status message through the
 * listener registered in connect() and removed in stop(). playing() builds the service, binds it
 * to session s1, adopts a session whose current cue is c1, and waits until playback is reported,
 * so speech request counts start at one. The tests cover the stall watchdog and recovery through a
 * new control epoch, stopping from the legacy blocked page, refusal of session playback while the
 * legacy console is paused, and the content-hold and bundle-edit calls.
 */
package com.dorvinix.live

import android.app.Activity
import android.os.Looper
import com.dorvinix.live.stub.StubService
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubService
    /**
     * Status messages are kept in arrival order, and the tests assert on the last one.
     */
    private val seen = mutableListOf<String>()
    private val listener: (String) -> Unit = { seen += it }
    /**
     * The controller is kept so stop() can destroy whichever service a test built.
     */
    private var controller: ServiceController<PlaybackService>? = null

    @Before
    fun connect() {
        stub = startService()
        stub.paid = true
        PlaybackService.observe(listener)
    }

    @After
    fun stop() {
        controller?.destroy()
        PlaybackService.unobserve(listener)
        stub.stop()
    }

    /**
     * The cue, content revision and control epoch can each be changed. Adopting the same values
     * again must not fetch the cue a second time.
     */
    private fun session(cue: String = "c1", revision: Long = 1, epoch: Long = 1) = JSONObject()
        .put("id", "s1").put("status", "running").put("contentRevision", revision).put("controlEpoch", epoch)
        .put("currentCue", JSONObject().put("id", cue).put("kind", "script").put("status", "playing")
            .put("text", "欢迎来到直播间。").put("voiceId", "v1"))

    /** A service bound to session s1 that has fetched and started playing cue c1. */
    private fun playing(media: ShadowMediaPlayer.MediaInfo): PlaybackService {
        // Every MediaPlayer created after this reports the given media info.
        ShadowMediaPlayer.setMediaInfoProvider { media }
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { controller = it }.get()
        service.begin("s1")
        service.adopt(session())
        idleUntil { seen.lastOrNull()?.startsWith("正在播放本段") == true }
        return service
    }

    private fun speechCalls() = stub.calls.count { it == "POST /v1/speech" }

    @Test
    fun watchdogStopsACueThatMakesNoProgress() {
        // The player stalls one second in and never moves again.
        val service = playing(ShadowMediaPlayer.MediaInfo(60_000, 0).apply { scheduleBufferUnderrunAtOffset(1_000, 59_000) })
        val namespace = LocalStore(app).profile().namespace
        assertTrue(PlaybackService.alive)
        // Thirteen seconds of idle time with the player stuck at one second is enough for the
        // watchdog to stop playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertTrue(seen.last(), seen.last().startsWith("播放器进度无法继续确认，本机已停声并暂停"))
        assertTrue(PlaybackService.awaitingPlaybackRecovery)
        assertEquals(PlaybackRouteState.NO_PLAYER, PlaybackService.outputDiagnostics(namespace, "s1").routeState)
        // The stalled cue is not requested again on its own; a new control epoch is the recovery.
        service.adopt(session())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, speechCalls())
        service.adopt(session(epoch = 2))
        // Epoch 2 clears the recovery flag at once, before the new speech request completes.
        assertFalse(PlaybackService.awaitingPlaybackRecovery)
        idleUntil { speechCalls() == 2 }
    }

    @Test
    fun blockedLegacyPageStopsLocalAudioAndLeadsToTheDirectorDesk() {
        playing(ShadowMediaPlayer.MediaInfo(60_000, 0))
        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Showing the blocked page stops the running service directly and reports localStopNotice.
        LegacySceneBlockedPage.show(page)
        assertFalse(PlaybackService.alive)
        assertEquals(LegacySceneAccessPolicy.localStopNotice, seen.last())
        // Stopping never starts the service.
        assertNull(shadowOf(app).nextStartedService)
        clickText(page, "场次原编号 · 审核与核对")
        assertEquals(SceneProtocolActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun sessionPlaybackStopsAtOnceWhileTheLegacyConsoleIsPaused() {
        val intent = android.content.Intent(app, PlaybackService::class.java).setAction("start").putExtra("sessionId", "s1")
        // create().startCommand delivers the start action for s1. The paused legacy console
        // refuses it, so the service stops itself and reports the notice.
        controller = Robolectric.buildService(PlaybackService::class.java, intent).create().startCommand(0, 1)
        idleUntil { !PlaybackService.alive }
        assertEquals(LegacySceneAccessPolicy.notice, seen.last())
        // The session read is refused before any request leaves the device.
        assertTrue(stub.calls.isEmpty())
    }

    @Test
    fun contentHoldAndBundleEditAnswerAsTheirCallersExpect() {
        // With no service nothing plays, and a hold names no service.
        assertTrue(PlaybackService.stopForBundleEdit("s1"))
        assertEquals(0L, PlaybackService.holdForContentChange("s1").serviceId)

        val service = playing(ShadowMediaPlayer.MediaInfo(60_000, 0))
        val namespace = LocalStore(app).profile().namespace
        // Editing another session's audio cannot silence this one.
        assertFalse(PlaybackService.stopForBundleEdit("s2"))
        val hold = PlaybackService.holdForContentChange("s1")
        // While a service is playing, the hold carries its nonzero id and the player is released,
        // so the route reports NO_PLAYER.
        assertNotEquals(0L, hold.serviceId)
        assertEquals(PlaybackRouteState.NO_PLAYER, PlaybackService.outputDiagnostics(namespace, "s1").routeState)
        // While held, the running cue is not fetched again.
        service.adopt(session())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, speechCalls())
        // New content releases the hold, and the new cue plays.
        PlaybackService.finishContentChange(hold, true, "running")
        service.adopt(session(cue = "c2", revision = 2))
        idleUntil { speechCalls() == 2 && seen.last().startsWith("正在播放本段") }
        // A bundle edit for this session stops the service and returns true.
        assertTrue(PlaybackService.stopForBundleEdit("s1"))
        assertFalse(PlaybackService.alive)
    }
}
