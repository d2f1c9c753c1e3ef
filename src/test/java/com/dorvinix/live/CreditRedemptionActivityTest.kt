/*
 * Drives CreditRedemptionActivity under Robolectric against a fresh StubService for each test,
 * with the stub's connection stored in LocalStore first. Tests follow the order the screen asks
 * for: a read-only refresh, then a typed card, a review click and a titled confirm dialog. They
 * find views by label, wait on screen text and inspect the stub afterwards. The stub's paid flag
 * decides whether a redemption is credited. Its operations map and call log show what reached the
 * service.
 */
package com.dorvinix.live

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dorvinix.live.stub.CreditRoutes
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CreditRedemptionActivityTest {
    private lateinit var service: StubService
    private val card = "KIRIN-7Q2M-88XD-4K1P"

    @Before
    fun start() {
        service = startService()
        // Stored in @Before, so every activity a test opens later finds the stub's endpoint and
        // token.
        LocalStore(RuntimeEnvironment.getApplication()).saveConnection(service.endpoint, service.token)
    }

    @After
    fun stop() = service.stop()

    private fun open() = Robolectric.buildActivity(CreditRedemptionActivity::class.java).setup().get()

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null when
     * there is none.
     */
    private fun field(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
        else -> null
    }

    private fun waitFor(activity: CreditRedemptionActivity, text: String) =
        idleUntil { screenText(activity).contains(text) }

    private fun refresh(activity: CreditRedemptionActivity) {
        clickText(activity, "只读刷新身份与兑换状态")
        waitFor(activity, "身份与状态已核对")
    }

    private fun confirmDialog(title: String) {
        // Waits until the newest dialog is showing and has the wanted title, so an earlier dialog
        // is never the one clicked.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowTitle(it) == title } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun shadowTitle(dialog: AlertDialog) =
        org.robolectric.Shadows.shadowOf(dialog).title.toString()

    /** Types the card, reviews it and confirms the one redemption. */
    private fun redeem(activity: CreditRedemptionActivity) {
        refresh(activity)
        field(activity.window.decorView)!!.setText(card)
        clickText(activity, "核对本客户并确认兑换")
        confirmDialog("明确兑换本卡")
    }

    /**
     * Copies the stub's operation records while holding its lock, so the assertions read a
     * snapshot and not a map that is still changing.
     */
    private fun operations() = synchronized(service.lock) { CreditRoutes.state(service).operations.toMap() }

    @Test
    fun refreshReadsIdentityAndRedemptionStatus() {
        val activity = open()
        refresh(activity)
        val text = screenText(activity)
        assertTrue(text, text.contains("客户：${service.tenantId} · owner\n实例：${service.tenantInstanceId}"))
        assertTrue(text, text.contains("可以兑换"))
        assertTrue(text, text.contains("没有本机兑换记录。"))
    }

    @Test
    fun malformedCodeIsRefusedBeforeAnyRequest() {
        val activity = open()
        refresh(activity)
        // The call count is taken before the bad code is entered; an unchanged count afterwards
        // shows that no request was sent.
        val sent = service.calls.size
        // Spaces in place of dashes make the code malformed. The screen then both refuses the code
        // and clears the field.
        field(activity.window.decorView)!!.setText("KIRIN 7Q2M 88XD")
        clickText(activity, "核对本客户并确认兑换")
        waitFor(activity, "卡码格式无效，已清除输入。")
        assertEquals("", field(activity.window.decorView)!!.text.toString())
        assertEquals(sent, service.calls.size)
    }

    @Test
    fun unpaidServiceRefusesTheCardAndTheOriginalRequestCanBeTerminated() {
        val activity = open()
        redeem(activity)
        // An unpaid service credits nothing and records no operation, while the screen keeps the
        // saved request id so that it can be checked or terminated later.
        waitFor(activity, "结果尚无法确认，已保存的原编号仍保留。")
        assertTrue(operations().isEmpty())
        refresh(activity)
        assertTrue(screenText(activity).contains("待核对原请求"))
        field(activity.window.decorView)!!.setText(card)
        // The terminate button's label carries the request id, so the button is found by its fixed
        // prefix in the screen text.
        clickText(activity, screenText(activity).lines().first { it.startsWith("核对原卡并终止 ") })
        confirmDialog("核对并终止原请求")
        waitFor(activity, "原请求已终止")
        // Terminating records exactly one operation, and its kind is redeem_cancel.
        assertEquals("redeem_cancel", operations().values.single().getString("kind"))
        refresh(activity)
        assertTrue(screenText(activity).contains("已终止原请求"))
    }

    @Test
    fun paidServiceCreditsTheCardOnceAndTheOriginalCanBeInspected() {
        // Set before the activity opens, so the stub credits the card on the first redemption.
        service.paid = true
        val activity = open()
        redeem(activity)
        waitFor(activity, "原回执已核对")
        assertTrue(screenText(activity).contains("额度：${CreditRoutes.CARD_AMOUNT} 语音字符"))
        val (requestId, receipt) = operations().entries.single()
        assertEquals("redeem", receipt.getString("kind"))
        // The journal holds the settled receipt, so the same card is not offered again.
        refresh(activity)
        assertTrue(screenText(activity).contains("已核对成功回执\n$requestId"))
        field(activity.window.decorView)!!.setText(card)
        clickText(activity, "核对本客户并确认兑换")
        waitFor(activity, "同卡已有原请求")
        // Inspecting reads the original operation and finds the receipt the journal holds.
        refresh(activity)
        // The inspect button's label holds the first eight characters of the request id.
        clickText(activity, "只读核对 ${requestId.take(8)}")
        waitFor(activity, "原回执已核对")
        assertTrue(service.calls.contains("GET /v1/credits/operations/$requestId"))
        assertFalse(screenText(activity).contains("未能确认结果"))
    }
}
