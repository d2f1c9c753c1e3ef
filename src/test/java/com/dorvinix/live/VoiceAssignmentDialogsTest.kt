/*
 * Opens MainActivity's voice draft dialog against a StubService and walks the whole draft: a
 * refused save with no host voice, a review dialog, a saved first version, and a reread in a newly
 * opened dialog. Because the draft loads asynchronously, each opening waits for expected text, and
 * the dialog's shown views are read in depth-first order through texts.
 */
package com.dorvinix.live

import android.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class VoiceAssignmentDialogsTest {
    /**
     * Joins the dialog's shown texts the same way screenText does for an activity.
     */
    private fun text(dialog: AlertDialog) = texts(dialog.window!!.decorView).joinToString("\n") { it.text.toString() }

    /**
     * Waits for the expected text because the draft is loaded after the dialog appears.
     */
    private fun openDraft(activity: MainActivity, shown: String): AlertDialog {
        clickText(activity, "主播与副播音色草稿")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        idleUntil { shown in text(dialog) }
        return dialog
    }

    @Test
    fun theDraftIsReadPreparedForReviewSavedAndReadBack() {
        val service = startService()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val dialog = openDraft(activity, "尚未保存音色草稿。")
            // Destructuring assumes the first three shown EditTexts are the voice, the cohosts and
            // the minutes, in that order.
            val (voice, cohosts, minutes) = texts(dialog.window!!.decorView).filterIsInstance<EditText>()
            val save = texts(dialog.window!!.decorView).filterIsInstance<Button>().single { it.text == "核对并保存草稿" }
            texts(dialog.window!!.decorView).filterIsInstance<Switch>().single().isChecked = true
            // With no host voice the save stops on an error inside the same dialog and opens no
            // review.
            save.performClick()
            assertEquals(true, "请先选择主播音色。" in text(dialog))

            // The cohosts are typed with a full-width comma, and the reread later expects them
            // stored with an ASCII comma.
            voice.setText("zh-female-warm"); cohosts.setText("zh-male-bright，zh-child"); minutes.setText("5")
            save.performClick()
            // The review is a separate AlertDialog, recognized because the latest dialog is no
            // longer the draft.
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() !== dialog }
            val review = ShadowAlertDialog.getLatestAlertDialog()
            assertNotSame(dialog, review)
            review.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idleUntil { "音色草稿已保存" in text(dialog) }
            // The first save is version 1.
            assertEquals(true, "已保存草稿 · 第 1 版" in text(dialog))

            dialog.dismiss()
            val reread = openDraft(activity, "已保存草稿 · 第 1 版")
            val fields = texts(reread.window!!.decorView).filterIsInstance<EditText>().map { it.text.toString() }
            assertEquals(listOf("zh-female-warm", "zh-male-bright,zh-child", "5"), fields)
        } finally {
            // Stops the service even when an assertion fails, since this class has no @After.
            service.stop()
        }
    }
}
