/*
 * Robolectric checks for the bundle pages. One test covers opening the bundle page from the start
 * screen. The others cover BundleArchiveActivity's export, read-back and guarded removal of local
 * tracking records in an AudioBundleJournal under the profile's namespace. Each archive test
 * writes its record straight into the journal, opens the page on that request id and drives it by
 * visible text.
 */
package com.dorvinix.live

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioBundlePagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val journal = AudioBundleJournal(File(app.filesDir, "audio-bundle-journal"), LocalStore(app).profile().namespace)
    private val context = BundleRequestContext(journal.namespace, 1, 1, 1)
    private fun id() = UUID.randomUUID().toString()
    private val window = BundleWindow(id(), Long.MAX_VALUE, 0, 64)

    private fun open(requestId: String) = Robolectric.buildActivity(
        BundleArchiveActivity::class.java,
        Intent(app, BundleArchiveActivity::class.java).putExtra("requestId", requestId),
    ).setup().get()

    /** Picks a new document in the picker the page opened, waits for the read-back and returns what was written. */
    private fun export(activity: Activity, name: String): ByteArrayOutputStream {
        // One URI takes the page's writes into written and serves reads of its current bytes. So
        // the page's read-back compares against exactly what it wrote.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/$name")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(document, written)
        shadowOf(app.contentResolver).registerInputStreamSupplier(document) { ByteArrayInputStream(written.toByteArray()) }
        clickText(activity, "导出到文件并读回核对")
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The page must ask the system to create a document instead of writing anywhere on its
        // own.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        idleUntil { "导出文件已读回核对" in screenText(activity) }
        return written
    }

    private fun tick(activity: Activity, text: String) {
        // single fails the test when no check box, or more than one, carries the text.
        texts(activity.window.decorView).filterIsInstance<CheckBox>().single { it.text == text }.isChecked = true
    }

    @Test
    fun theBundlePageOpensFromTheStartWithItsSessionAndShowsTheBlockedPage() {
        // A stored session id must be forwarded in the intent the start screen launches.
        LocalStore(app).sessionId = id()
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(start, "多音色准备")
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(LocalStore(app).sessionId, intent.getStringExtra("sessionId"))
        val page = Robolectric.buildActivity(AudioBundleActivity::class.java, intent).setup().get()
        // The bundle page opens on the legacy access notice and links on to the scene protocol
        // page.
        assertTrue(screenText(page).contains(LegacySceneAccessPolicy.notice))
        clickText(page, "场次原编号 · 审核与核对")
        assertEquals(SceneProtocolActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun anUnknownPlanRecordIsExportedReadBackAndRemovedOnlyAfterBothConfirmations() {
        val rid = id()
        val script = id()
        journal.reserve(BundleOriginalIntent.plan(context, BundleRole.OPERATOR, rid, window, script, 1, null, listOf(BundleVoice("narrator", 1.0))), script)
        // Moving the reserved plan to outcome_unknown is what brings in the extra risk
        // confirmation further down.
        journal.phase(rid, "outcome_unknown")
        val activity = open(rid)
        val exported = JSONObject(export(activity, "tracking.json").toString("UTF-8"))
        assertEquals("kirin-local-bundle-tracking", exported.getString("format"))
        assertEquals(rid, exported.getString("requestId"))
        assertEquals("outcome_unknown", exported.getString("phase"))

        // The first click without any tick only asks for confirmation.
        clickText(activity, "移除本机跟踪记录")
        assertTrue(screenText(activity).contains("请确认仅移除本机跟踪，不取消远端操作。"))
        tick(activity, "仅移除本机跟踪，不取消远端操作")
        clickText(activity, "移除本机跟踪记录")
        // Local-only consent alone is not enough for an unknown outcome, and the record must still
        // be in the journal.
        assertTrue(screenText(activity).contains("结果或费用仍未知；请明确确认风险后再移除本机跟踪。"))
        assertEquals(listOf(rid), journal.all().map { it.requestId })
        tick(activity, "结果或费用仍未知，确认风险")
        // Only after both ticks does removal empty the journal.
        clickText(activity, "移除本机跟踪记录")
        assertTrue(screenText(activity).contains("本机跟踪已移除"))
        assertTrue(journal.all().isEmpty())
    }

    @Test
    fun anUnresolvedBindIsExportedButNeverRemovedAndNoSnapshotIsTakenDuringIo() {
        val rid = id()
        val session = id()
        val bundle = BundleResource(id(), id(), "a".repeat(64), 1, "ready", id(), 1, null, listOf(BundleVoice("narrator", 1.0)),
            1, 1, 1, null, false, 0, false, null, BundleOffer(id(), "a".repeat(64), Long.MAX_VALUE, 1), null)
        val reviewed = BundleSnapshot(session, "paused", 1, null, null, null)
        journal.reserve(BundleOriginalIntent.bind(context, BundleRole.OPERATOR, rid, window, bundle, reviewed), session)
        journal.known(rid, "bound_unverified", session)

        // While an IO lease is open the page shows the waiting message; 重试 after closing it lets
        // the page read the record.
        val lease = journal.beginIo()
        val activity = open(rid)
        assertTrue(screenText(activity).contains("原请求仍在实际执行，请等待结算。"))
        lease.close()
        clickText(activity, "重试")
        assertTrue(screenText(activity).contains("原绑定仍未核清，不能移除本机跟踪。"))

        export(activity, "bind.json")
        // An unresolved bind offers no removal button at all, even after a good export.
        assertFalse(texts(activity.window.decorView).filterIsInstance<Button>().any { it.text == "移除本机跟踪记录" })
        val snapshot = journal.archiveSnapshot(rid)
        // A direct call with both boolean arguments true is refused as well, and the record stays.
        val refused = runCatching { journal.removeArchived(snapshot, snapshot.bytes(), true, true) }.exceptionOrNull()
        assertTrue(refused!!.message!!.startsWith("原绑定仍未核清"))
        assertEquals(listOf(rid), journal.all().map { it.requestId })
    }
}
