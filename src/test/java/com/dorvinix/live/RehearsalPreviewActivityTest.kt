/*
 * Covers RehearsalPreviewActivity and RehearsalSpeechJournal. open() builds the screen, records
 * its controller for stop() and types the route into the first EditText; the second EditText shows
 * the kept original id. RehearsalRoutes seeds comments or ready candidates on the StubService and
 * exposes per-route state for the assertions. The tests check these points: processing runs once
 * and a reopened screen only queries its stored id; a paid reply is synthesised once and then
 * locked; a malformed route sends nothing; and a token-bound journal takes over legacy records
 * before it reserves new ones.
 */
package com.dorvinix.live

import android.app.AlertDialog
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.dorvinix.live.stub.RehearsalRoutes
import com.dorvinix.live.stub.StubService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.UUID
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class RehearsalPreviewActivityTest {
    private lateinit var service: StubService
    private val opened = mutableListOf<ActivityController<RehearsalPreviewActivity>>()

    @Before fun start() { service = startService() }
    @After fun stop() {
        // The screen holds the one sample-audio lease until it is destroyed.
        opened.forEach { it.pause().stop().destroy() }
        service.stop()
    }

    /**
     * The route is only typed here, so each test still presses a button before anything is sent.
     */
    private fun open(route: String): RehearsalPreviewActivity =
        Robolectric.buildActivity(RehearsalPreviewActivity::class.java).setup().also(opened::add).get().also {
            texts(it.window.decorView).filterIsInstance<EditText>().first().setText(route)
        }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun runsTheNextItemAndAReopenedScreenQueriesItsOriginalId() {
        RehearsalRoutes.receive(service, "shop_a", "这件外套有几个颜色？")
        val activity = open("shop_a")
        clickText(activity, "读取下一条处理状态")
        idleUntil { "可以确认处理一条" in screenText(activity) }
        clickText(activity, "核对并处理下一条")
        confirmDialog()
        idleUntil { "状态 ready" in screenText(activity) }
        // The candidate for shop_a carries the comment text that the stub received.
        val candidate = RehearsalRoutes.state(service).routes.getValue("shop_a").candidate!!
        assertTrue(candidate.getString("text").contains("这件外套有几个颜色？"))
        // Destroying the first screen releases the sample-audio lease so the reopened screen can
        // hold it.
        opened.removeAt(0).pause().stop().destroy()

        val reopened = open("shop_a")
        clickText(reopened, "读取本机处理原编号")
        idleUntil { "可只读查询" in screenText(reopened) }
        // POSTs to /next are counted before the query, so the last assertion shows that the lookup
        // by original id sent no new processing request.
        val posts = service.calls.count { it == "POST /v1/rehearsal-preview/shop_a/next" }
        clickText(reopened, "按处理原编号查询")
        idleUntil { "状态 ready" in screenText(reopened) }
        assertEquals(posts, service.calls.count { it == "POST /v1/rehearsal-preview/shop_a/next" })
    }

    @Test
    fun generatesOneReplyAndPlaysIt() {
        service.paid = true
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2_000, 0) }
        RehearsalRoutes.candidate(service, "shop_a", "什么时候发货？")
        val activity = open("shop_a")
        clickText(activity, "读取当前演练回复")
        idleUntil { "回复已读取" in screenText(activity) }
        assertTrue(screenText(activity).contains("感谢提问「什么时候发货？」"))
        // The single CheckBox must be ticked before generation is allowed.
        texts(activity.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        clickText(activity, "确认生成一次并试听")
        idleUntil { "正在本机试听" in screenText(activity) }
        val speech = RehearsalRoutes.state(service).routes.getValue("shop_a").speech
        assertEquals(1, speech.size)
        // The second EditText shows the original id, which must equal the one key in the stub's
        // speech map.
        val original = texts(activity.window.decorView).filterIsInstance<EditText>()[1].text.toString()
        assertEquals(speech.keys.single(), original)
        // The id is kept: the same reply cannot be synthesised a second time.
        assertTrue(!texts(activity.window.decorView).filterIsInstance<Button>().first { it.text == "确认生成一次并试听" }.isEnabled)
    }

    @Test
    fun aMalformedRouteSendsNothingAndUnpaidSpeechKeepsItsIdWithoutASecondSynthesis() {
        RehearsalRoutes.candidate(service, "shop_a", "包邮吗？")
        // Shop A has a space and capitals, so it is refused locally and no GET to the preview
        // routes is sent.
        val activity = open("Shop A")
        clickText(activity, "读取当前演练回复")
        assertTrue(screenText(activity).contains("请填写有效演练路由"))
        assertTrue(service.calls.none { it.startsWith("GET /v1/rehearsal-preview/") })

        texts(activity.window.decorView).filterIsInstance<EditText>().first().setText("shop_a")
        clickText(activity, "读取当前演练回复")
        idleUntil { "回复已读取" in screenText(activity) }
        texts(activity.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        clickText(activity, "确认生成一次并试听")
        idleUntil { "结果未确认，保留原编号" in screenText(activity) }
        val kept = texts(activity.window.decorView).filterIsInstance<EditText>()[1].text.toString()
        // The kept value must pass RehearsalPreviewModels.id without throwing; the result itself
        // is not used.
        RehearsalPreviewModels.id(kept)
        assertTrue(RehearsalRoutes.state(service).routes.getValue("shop_a").speech.isEmpty())

        // Once the stub is paid, reading again shows the kept id as query-only. The id stays the
        // same, generation stays disabled, and the stub has seen exactly one speech POST.
        service.paid = true
        clickText(activity, "读取当前演练回复")
        idleUntil { "已保留原试听编号，只能查询，不会再次合成。" in screenText(activity) }
        assertEquals(kept, texts(activity.window.decorView).filterIsInstance<EditText>()[1].text.toString())
        texts(activity.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        assertTrue(!texts(activity.window.decorView).filterIsInstance<Button>().first { it.text == "确认生成一次并试听" }.isEnabled)
        assertEquals(1, service.calls.count { it == "POST /v1/rehearsal-preview/shop_a/speech" })
    }

    @Test
    fun aTokenBoundSpeechJournalReservesAfterTakingOverLegacyRecords() {
        // Both journals use this directory under filesDir, so the bound journal sees the record
        // the legacy one reserved.
        val root = File(RuntimeEnvironment.getApplication().filesDir, "rehearsal-speech-journal")
        val account = CreditInstanceAccount("acme", "Acme", UUID.randomUUID().toString(), "op_1", "owner")
        val aes = KeyGenerator.getInstance("AES").generateKey()
        val mac = KeyGenerator.getInstance("HmacSHA256").generateKey()
        // CreditJournalCrypto gets suppliers that return the AES and HmacSHA256 keys generated
        // here.
        val crypto = CreditJournalCrypto({ aes }, { mac })
        fun original() = SpeechOriginal(UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString(), "a".repeat(64), "b".repeat(64))
        val legacy = original()
        // A record reserved by a journal built without isolateCredential or tokenBinding serves as
        // the legacy record.
        RehearsalSpeechJournal(root, "https://localhost", account, crypto).reserve(legacy) { true }
        val bound = RehearsalSpeechJournal(root, "https://localhost", account, crypto, isolateCredential = true, tokenBinding = "c".repeat(64))
        bound.migrateLegacy(true, { true }, { it() }) {}
        // A new reply's id is kept beside the migrated one, and no pending write is left behind.
        val next = original()
        bound.reserve(next) { true }
        // The snapshot follows reservation order, so the migrated legacy record comes first and
        // the new one second.
        assertEquals(SpeechJournalSnapshot(listOf(legacy, next), false), bound.snapshot { true })
    }
}
