/*
 * Runs customer script and library screens end to end under Robolectric against a fresh
 * StubService for each test. Most screens are reached from MainActivity's list, and each write
 * passes a titled review dialog that must be scrolled to the end before it can be confirmed. Tests
 * then read the stub's state under its lock. The covered flows are: generalizing a script into a
 * saved candidate, paging instance content, creating scripts and products, and the human review
 * page. Clients are also called directly to show server-side refusals, and to show that a lost
 * keystore key is not remade over journal records.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import com.dorvinix.live.stub.CustomerRoutes
import com.dorvinix.live.stub.StubService
import java.security.KeyStore
import java.util.UUID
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

/** Customer scripts: generalization, instance content, library create and the human review page. */
@RunWith(RobolectricTestRunner::class)
class CustomerScriptsTest {
    private lateinit var service: StubService

    @Before
    fun start() { service = startService() }

    @After
    fun stop() = service.stop()

    /** Opens [title] from MainActivity's screen list and starts the screen it names. */
    private fun <T : Activity> reach(title: String, screen: Class<T>): T {
        // Opens MainActivity, clicks the title, and checks that the started intent names the
        // expected class. It then builds that screen from the same intent, so any extras reach it.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(main, title)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Turns the idle timeout's IllegalStateException into an AssertionError that includes the
     * whole screen text, which makes failures readable.
     */
    private fun waitFor(activity: Activity, text: String) = try {
        idleUntil { screenText(activity).contains(text) }
    } catch (timeout: IllegalStateException) {
        throw AssertionError("no \"$text\" on screen:\n${screenText(activity)}", timeout)
    }

    /** Clicks [text] once the job before it has let go of the controls. */
    private fun clickWhenEnabled(activity: Activity, text: String) {
        // Polls the view with exactly this text until it is enabled, because buttons stay disabled
        // while an earlier job runs.
        idleUntil { texts(activity.window.decorView).first { it.text == text }.isEnabled }
        clickText(activity, text)
    }

    private fun clickStarting(activity: Activity, prefix: String) {
        val view = texts(activity.window.decorView).first { it.text.startsWith(prefix) }
        // check fails the test when performClick reports that no click handler ran.
        check(view.performClick())
    }

    /**
     * Collects every view of the given type, depth first; it does not descend into a matching
     * view.
     */
    private fun <T : View> views(root: View, type: Class<T>): List<T> = when {
        type.isInstance(root) -> listOf(type.cast(root)!!)
        root is ViewGroup -> (0 until root.childCount).flatMap { views(root.getChildAt(it), type) }
        else -> emptyList()
    }

    private fun field(activity: Activity, hint: String) =
        views(activity.window.decorView, EditText::class.java).first { it.hint?.toString() == hint }

    /** Waits for the dialog titled [title], reads it to the end, then presses its confirm button once allowed. */
    private fun confirm(title: String) {
        // Waits until the newest dialog is showing with this title.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title.toString() == title } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Scrolling each ScrollView to its child's full height counts as reading to the end. The
        // positive button is then polled until it becomes enabled.
        views(dialog.window!!.decorView, ScrollView::class.java).forEach { it.scrollTo(0, it.getChildAt(0).height) }
        idleUntil { dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun generalizations() = synchronized(service.lock) { CustomerRoutes.state(service).generalizations.values.toList() }

    @Test
    fun generalizesACustomerScriptThroughReviewToASavedCandidate() {
        // Set before the screen opens, so generation is allowed.
        service.paid = true
        val source = service.addScript("春季外套讲稿", "这款外套防风保暖，今天直播间下单立减五十元。")
        val activity = reach("AI 讲稿泛化", GeneralizationCustomerActivity::class.java)
        clickText(activity, "读取客户讲稿")
        waitFor(activity, "第 1 页，请选择原稿。")
        // Index 1 selects the first script, which points to index 0 being a non-script entry.
        views(activity.window.decorView, Spinner::class.java).first().setSelection(1)
        clickStarting(activity, "审核原稿：")
        confirm("核对原稿与生成设置")
        // The submission is not followed automatically; the original request id is queried by hand
        // next.
        waitFor(activity, "已提交，请手动查询原编号后再选择操作；不会自动重发。状态：ready")

        clickWhenEnabled(activity, "查询本机原编号")
        val task = generalizations().single()
        waitFor(activity, "原编号：${task.requestId}\n状态：ready；不会自动重发。")
        // The first variant is preloaded into the editable candidate field.
        assertEquals(task.variants[0], field(activity, "选择候选后可修改（最多 12000 字）").text.toString())
        field(activity, "另存标题（最多 200 字）").setText("春季外套·口语版")
        clickWhenEnabled(activity, "审核候选并另存")
        confirm("核对候选与另存内容")
        waitFor(activity, "另存状态：confirmed。请按原编号核对，不自动重发。")

        assertEquals(2, task.variants.size)
        val saved = synchronized(service.lock) { service.scripts.single { it.getString("id") == task.outputScriptId } }
        assertEquals("春季外套·口语版", saved.getString("title"))
        assertEquals(task.variants[0], saved.getString("content"))
        // The saved copy records the source script's id under generalization.sourceId.
        assertEquals(source.getString("id"), saved.getJSONObject("generalization").getString("sourceId"))
    }

    @Test
    fun unpaidGenerationIsRefusedAndItsOriginalQueriesAsFailed() {
        // Not paid, so generation is refused, and the later query reports the stored task as
        // failed.
        service.addScript("门店讲稿", "到店出示直播截图即可享受会员价。")
        val activity = reach("AI 讲稿泛化", GeneralizationCustomerActivity::class.java)
        clickText(activity, "读取客户讲稿")
        waitFor(activity, "请选择原稿。")
        clickStarting(activity, "审核原稿：")
        confirm("核对原稿与生成设置")
        waitFor(activity, "操作未确认。若已有原编号，请只查询，不要重发。")
        clickWhenEnabled(activity, "查询本机原编号")
        waitFor(activity, "状态：failed")
        assertEquals("failed", generalizations().single().status)
    }

    @Test
    fun aVariantCountOutsideOneToThreeIsRefusedByTheService() {
        val script = service.addScript("讲稿", "正文")
        val capture = LocalStore(RuntimeEnvironment.getApplication()).captureConnection()
        // Built directly, without a screen, so the request can carry a variant count the screen
        // would not offer.
        val client = GeneralizationCustomerClient(capture.value.endpoint, capture.value.token, { true }, ConnectionIdentityLifecycle.barrier, capture.ticket)
        val account = client.account()
        val scope = client.status(account).scopeId
        val page = client.scripts(account)
        val request = mapOf("requestId" to UUID.randomUUID().toString(), "expectedScope" to scope, "scriptId" to script.getString("id"),
            "scriptRevision" to 1L, "style" to "自然口语", "forbiddenWords" to emptyList<String>(), "variantCount" to 4)
        // prepare needs the page's proof and the script item; with a count of 4 the stub answers
        // 400 and creates no task.
        val refused = runCatching { page.proof.withValue { client.prepare(account, request, it, page.items.single() as InstanceLibraryItem.Script) } }
            .exceptionOrNull() as ApiException
        assertEquals(400, refused.code)
        assertEquals("generalization_variant_count_invalid", refused.errorCode)
        assertTrue(generalizations().isEmpty())
    }

    @Test
    fun browsesInstanceContentToAScriptsFullText() {
        (1..21).forEach { service.addScript("第${it}稿", "第${it}稿正文：今天的福利款限量五十件。") }
        val activity = reach("浏览客户讲稿与商品", InstanceContentActivity::class.java)
        clickText(activity, "读取讲稿列表")
        waitFor(activity, "请选择资料。")
        assertTrue(!screenText(activity).contains("查看：第21稿"))
        clickWhenEnabled(activity, "读取下一页")
        waitFor(activity, "已读取 21 条；请选择资料。")
        clickWhenEnabled(activity, "查看：第21稿")
        waitFor(activity, "已读取当前客户的资料版本 1。")
        assertTrue(screenText(activity).contains("讲稿：第21稿\n版本：1\n\n第21稿正文：今天的福利款限量五十件。"))
    }

    @Test
    fun createsAScriptThroughReviewAndQueriesItsOriginal() {
        val activity = reach("新建或编辑讲稿", LibraryCreateActivity::class.java)
        // The surrounding spaces are trimmed, so the saved title is exactly the inner text.
        field(activity, "讲稿标题（最多 200 字）").setText("  开场讲稿 ")
        field(activity, "讲稿正文（最多 50000 字）").setText("欢迎来到直播间，今天先讲三款新品。")
        clickText(activity, "核对并创建讲稿")
        confirm("核对客户及完整讲稿")
        waitFor(activity, "已创建讲稿。原编号：")
        val receipt = synchronized(service.lock) { CustomerRoutes.state(service).receipts.values.single() }
        val created = synchronized(service.lock) { service.scripts.single() }
        assertEquals("开场讲稿", created.getString("title"))
        // The receipt's recordId is the id of the created script.
        assertEquals(created.getString("id"), receipt["recordId"])

        clickWhenEnabled(activity, "查询本机原编号")
        // The query lists local request ids in a paged chooser; item 0 is the one just created.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title.toString() == "选择原编号 · 第 1 / 1 页" } == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitFor(activity, "原编号 ${receipt["requestId"]} 已提交成功；讲稿编号 ${created.getString("id")}。")

        // The journal's keys are lost: they are not made again over its records, so nothing is read.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Removes both journal aliases from the keystore.
        listOf("aes", "hmac").forEach { keys.deleteEntry("kirin_library_write_v1_$it") }
        clickWhenEnabled(activity, "查询本机原编号")
        waitFor(activity, "待处理的本机记录无法确认或已变化；请保留原文件，不会自动发送。")
        assertEquals(false, keys.containsAlias("kirin_library_write_v1_aes"))
    }

    @Test
    fun createsAProductThroughReview() {
        val activity = reach("新建或编辑商品", LibraryCreateActivity::class.java)
        field(activity, "商品或服务名称，最多 200 字").setText("防风外套")
        field(activity, "仅填写已确认事实，最多 20000 字").setText("面料为三层复合，含帽。")
        clickText(activity, "核对并创建商品")
        confirm("核对客户及完整商品")
        waitFor(activity, "已创建商品。原编号：")
        val product = synchronized(service.lock) { service.products.single() }
        assertEquals("防风外套", product.getString("name"))
        // Only the name and facts were typed; the saved product still comes back with CNY currency
        // and revision 1.
        assertEquals("CNY", product.getJSONObject("details").getString("currency"))
        assertEquals(1, product.getInt("revision"))
    }

    @Test
    fun theHumanReviewPageConfirmsAReview() {
        val app = RuntimeEnvironment.getApplication()
        val capture = LocalStore(app).captureConnection()
        val content = InstanceContentApi(capture.value.endpoint, capture.value.token) { true }
        val writes = LibraryCreateApi(capture.value.endpoint, capture.value.token, { true })
        val envelope = content.accountEnvelope()
        val account = CreditInstanceModels.account(envelope)
        // A create request for the scripts collection, scoped to the current status and carrying
        // no record id or expected revision.
        val request = mapOf("requestId" to UUID.randomUUID().toString(), "expectedScope" to writes.status(account), "collection" to "scripts",
            "action" to "create", "recordId" to null, "expectedRevision" to null,
            "record" to mapOf("title" to "讲稿", "content" to "正文", "platform" to "douyin", "scenario" to "ecommerce", "productId" to null))
        val page = content.page(account, "scripts", null)
        // The review is bound to the captured connection and the account envelope, and it accepts
        // the service's review of this exact request.
        val review = BoundLibraryReview.begin(ConnectionIdentityLifecycle.barrier, capture, envelope)
        review.accept(request, writes.review(account, request, page.proof))
        val approvals = mutableListOf<HumanReviewSession.Approval>()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        HumanReviewPages.open(host, review.humanReview()) { approvals += it }

        val intent: Intent = shadowOf(host).nextStartedActivity
        val controller = Robolectric.buildActivity(HumanReviewActivity::class.java, intent).setup()
        // Gives the review page window focus before it is read and clicked.
        controller.windowFocusChanged(true)
        val reviewPage = controller.get()
        assertTrue(screenText(reviewPage).contains("客户：\"${service.tenantName}\""))
        clickText(reviewPage, "我已核对并确认")
        // Confirming on the page delivers exactly one approval through the callback passed to
        // open.
        assertEquals(1, approvals.size)
        assertTrue(screenText(reviewPage).contains("已确认 · 本地演示"))
        // The approval is the one the session hands out: the review may now be journaled.
        review.humanReview().beginPreparation(approvals.single())
    }
}
