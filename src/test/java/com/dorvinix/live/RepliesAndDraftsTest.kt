/*
 * Drives the reply, popup, task-binding and AI draft screens through their UI against StubService
 * data seeded with ReplyRoutes and addProduct. Screens are built directly or reached through
 * MainActivity's buttons. launched() checks the intent each click produced, starts the screen from
 * it and records its controller, so stop() closes the screen before the service stops. press()
 * waits until a matching view is enabled before clicking and wait() waits for text; both turn a
 * timeout into an AssertionError that dumps the screen. Review dialogs are confirmed with their
 * positive button, and product-draft reviews must first be scrolled to the end.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import com.dorvinix.live.stub.ReplyRoutes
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RepliesAndDraftsTest {
    private lateinit var service: StubService

    private val opened = mutableListOf<ActivityController<out Activity>>()

    @Before fun start() { service = startService() }
    // Screens are closed first, so a preview's audio lease does not outlive its test.
    @After fun stop() { opened.forEach { it.pause().stop().destroy() }; service.stop() }

    /** Clicks the MainActivity button [title] and starts the screen it asks for. */
    private fun <T : Activity> fromMain(title: String, type: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        press(main, title)
        return launched(main, type)
    }

    /**
     * Fails unless the next started intent targets type, then builds the screen from that same
     * intent so its extras arrive.
     */
    private fun <T : Activity> launched(from: Activity, type: Class<T>): T {
        val intent: Intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().also(opened::add).get()
    }

    /** Clicks the shown view whose text is [text] (or starts with it) once it is enabled, as a user would. */
    private fun press(activity: Activity, text: String, prefix: Boolean = false) {
        // The view is looked up again on every poll and again before the click, so a view created
        // after the first check is still found.
        fun view() = texts(activity.window.decorView).firstOrNull { if (prefix) it.text.startsWith(text) else it.text.toString() == text }
        // A timeout from idleUntil arrives as an IllegalStateException and is rethrown as an
        // AssertionError that carries the full screen text.
        try {
            idleUntil { view()?.isEnabled == true }
        } catch (failure: IllegalStateException) {
            throw AssertionError("no enabled \"$text\" on screen:\n${screenText(activity)}", failure)
        }
        view()!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fields are matched by hint, and nth picks among fields that share a hint, such as the reply
     * field of a second rule.
     */
    private fun type(activity: Activity, hint: String, text: String, nth: Int = 0) =
        texts(activity.window.decorView).filterIsInstance<EditText>().filter { it.hint == hint }[nth].setText(text)

    private fun wait(activity: Activity, text: String) = try {
        idleUntil { text in screenText(activity) }
    } catch (failure: IllegalStateException) {
        throw AssertionError("no \"$text\" on screen:\n${screenText(activity)}", failure)
    }

    /** Confirms the AlertDialog shown last with its positive button. */
    private fun confirm() {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Confirming a hidden dialog or a disabled button fails the test instead of silently doing
        // nothing.
        assertTrue(dialog.isShowing && button.isEnabled)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Reads the product-draft review to its end, as its accept button asks, then accepts it. */
    private fun readAndAccept(title: String) {
        // The latest dialog may still be an earlier one, so its title is checked before it is
        // accepted.
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The custom view holds the review text; accepting needs it read to the end.
        (dialog.findViewById<ViewGroup>(android.R.id.custom)!!.getChildAt(0) as ScrollView).apply { scrollTo(0, getChildAt(0).height) }
        // The scroll by the child's full height reaches the end of the review, and idling lets the
        // screen react before confirm() requires an enabled accept button.
        shadowOf(Looper.getMainLooper()).idle()
        confirm()
    }

    @Test
    fun keywordDraftIsReadTestedOnTheDeviceAndSavedButARuleWithoutKeywordIsRefused() {
        val screen = Robolectric.buildActivity(KeywordDraftActivity::class.java).setup().get()
        press(screen, "读取本客户草稿")
        wait(screen, "草稿版本 0")
        press(screen, "添加关键词规则")
        type(screen, "关键词（最多 200 字）", "价格")
        type(screen, "优先级 0–1000", "5")
        type(screen, "回复内容（最多 1200 字）", "今天直播间特价 99 元。")
        type(screen, "输入一条评论测试匹配", "这个ＰＲＩＣＥ价格多少？")
        press(screen, "本机测试规则")
        assertTrue(screenText(screen), "命中：价格\n回复：今天直播间特价 99 元。" in screenText(screen))
        press(screen, "审核并保存草稿")
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        confirm()
        // The confirmed save reports draft version 1 and says its rules are not yet enabled.
        wait(screen, "已保存草稿版本 1；规则尚未启用。")

        press(screen, "添加关键词规则")
        // nth = 1 targets the second rule's reply field, and its keyword field is left empty.
        type(screen, "回复内容（最多 1200 字）", "稍等，马上为您解答。", nth = 1)
        press(screen, "审核并保存草稿")
        assertTrue(screenText(screen), "第 2 条规则无效" in screenText(screen))
        // The second rule has no keyword, so saving is refused locally and the prepare count stays
        // at the one from the first save.
        assertEquals(1, service.calls.count { it == "POST /v1/reply-policy-draft/prepare" })
    }

    @Test
    fun rehearsalRepliesAreListedOneIsPlayedAndItsTextShown() {
        // Every MediaPlayer reports a one-second clip so the preview can start playing.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1_000, 0) }
        ReplyRoutes.addPreview(service, "欢迎来到直播间，今天下单满 199 减 30。")
        val screen = fromMain("自动回复 · 本机演练试听", ReplyPreviewActivity::class.java)
        press(screen, "读取本客户演练音频")
        wait(screen, "试听演练音频 1 · ")
        // Prefix matching is needed because the button text continues after the numbered title.
        press(screen, "试听演练音频 1 · ", prefix = true)
        wait(screen, "正在本机试听；观众收声未验证。")
        press(screen, "查看本条回复文字")
        wait(screen, "欢迎来到直播间，今天下单满 199 减 30。")
        press(screen, "编辑客户关键词草稿")
        launched(screen, KeywordDraftActivity::class.java)
    }

    @Test
    fun popupStatusIsReadAndAPlanSavedEnabledRunOnceAndStartedAutomatically() {
        val cup = service.addProduct("保温杯", "316 不锈钢内胆，容量 500 毫升。")
        val rehearsal = ReplyRoutes.addSession(service, "保温杯讲解", product = cup)
        ReplyRoutes.placeSession(service, 1, "主号", rehearsal)
        // Setting the status under service.lock makes the session appear as running on the popup
        // screen.
        synchronized(service.lock) { rehearsal.status = "running" }
        val screen = fromMain("商品轮播 · 客户实例", PopupAutomaticActivity::class.java)
        // Reloading the customer and sessions and choosing the slot again refreshes the plan state
        // after each confirmed step.
        fun reread() {
            press(screen, "读取当前客户与场次")
            wait(screen, "当前客户：Stub Studio · owner")
            press(screen, "主号 · 抖音 · running")
        }
        reread()
        // Clicking the product row must tick its CheckBox, which selects the product for the plan.
        texts(screen.window.decorView).single { it.text == "保温杯 · 版本 1" }.apply { performClick(); assertTrue((this as CheckBox).isChecked) }
        press(screen, "核对并保存计划")
        confirm()
        wait(screen, "已核对原编号的计划回执")
        reread()
        // A newly saved plan is disabled, runs in order and uses a 30-second interval.
        assertTrue(screenText(screen), "计划 disabled · 顺序 · 30 秒" in screenText(screen))
        press(screen, "核对并启用计划")
        confirm()
        wait(screen, "已核对原编号的计划回执")
        reread()
        press(screen, "核对并执行一次")
        confirm()
        // Run-once is reported as a verified test receipt, not as a real platform popup.
        wait(screen, "测试记录：已核验测试回执，非正式平台弹窗")
        reread()
        press(screen, "核对并启动自动轮播")
        confirm()
        wait(screen, "自动调度启动已确认")
        reread()
        assertTrue(screenText(screen), "自动调度：waiting" in screenText(screen))
        press(screen, "关联已有演练场次")
        launched(screen, TaskBindingActivity::class.java)
    }

    @Test
    fun aRehearsalIsLinkedToANewTaskSpace() {
        ReplyRoutes.addSession(service, "新品讲解")
        val screen = Robolectric.buildActivity(TaskBindingActivity::class.java).setup().get()
        press(screen, "读取当前客户与可关联场次")
        wait(screen, "当前客户：Stub Studio · owner")
        press(screen, "新品讲解 · 抖音 · 待开始")
        // Slot 1 is empty, so a name is typed and the slot created before the rehearsal can be
        // linked to it.
        press(screen, "规划位 1 · 空")
        type(screen, "规划位名称（最多 80 字）", "主号")
        press(screen, "核对并建立规划位")
        confirm()
        wait(screen, "操作已确认")
        press(screen, "读取当前客户与可关联场次")
        wait(screen, "当前客户：")
        press(screen, "新品讲解 · 抖音 · 待开始")
        press(screen, "规划位 1 · 主号")
        press(screen, "核对并关联所选演练")
        confirm()
        wait(screen, "操作已确认")
        press(screen, "读取当前客户与可关联场次")
        // Once linked, the rehearsal is no longer listed, and the screen states that it never
        // creates sessions.
        wait(screen, "没有可关联演练；这里不会新建场次。")
        assertTrue("POST /v1/task-spaces/1/bind" in service.calls)
        press(screen, "返回商品轮播")
        launched(screen, PopupAutomaticActivity::class.java)
    }

    /** Opens the draft screen from MainActivity, picks the one product and sends a draft request through review. */
    private fun generate(theme: String): ProductDraftActivity {
        service.addProduct("保温杯", "316 不锈钢内胆，容量 500 毫升。")
        val screen = fromMain("AI 创建新讲稿", ProductDraftActivity::class.java)
        press(screen, "读取当前客户商品及服务状态")
        press(screen, "使用商品：", prefix = true)
        type(screen, "主题（必填）", theme)
        type(screen, "禁用词：每行一条", "最便宜")
        // The last Spinner with three entries is set to its second option. views() is used because
        // a Spinner is not found among the text views.
        views(screen.window.decorView).filterIsInstance<Spinner>().last { it.adapter.count == 3 }.setSelection(1)
        press(screen, "审核资料并生成")
        readAndAccept("核对后生成")
        return screen
    }

    /** A draft generated as [generate] does, then its ready original queried, showing its candidates. */
    private fun generatedAndQueried(theme: String): ProductDraftActivity {
        val screen = generate(theme)
        wait(screen, "状态 ready")
        press(screen, "查询本机原编号")
        // Querying the stored original reports ready and states that nothing is resent
        // automatically.
        wait(screen, "：ready。不会自动重发。")
        return screen
    }

    @Test
    fun anAiScriptDraftIsGeneratedFromAProductReviewedAndACandidateSaved() {
        service.paid = true
        val screen = generatedAndQueried("夏季保温杯专场，全网最便宜")
        type(screen, "另存标题", "保温杯专场讲稿")
        press(screen, "审核候选并另存")
        readAndAccept("核对候选与另存内容")
        wait(screen, "另存已确认")
        val saved = synchronized(service.lock) { service.scripts.single { it.getString("title") == "保温杯专场讲稿" } }
        assertTrue(saved.getString("content"), "316 不锈钢内胆" in saved.getString("content"))
        // The banned phrase typed in generate() appears in the theme but must be missing from the
        // saved script, while the product details come through.
        assertFalse("最便宜" in saved.getString("content"))
    }

    @Test
    fun aNewDraftSubmittedAfterAQueryOffersNoneOfTheOldCandidates() {
        service.paid = true
        val screen = generatedAndQueried("夏季保温杯专场")
        // Resubmitting is complete once the generate button is enabled again.
        press(screen, "审核资料并生成")
        readAndAccept("核对后生成")
        wait(screen, "已提交")
        fun button(text: String) = texts(screen.window.decorView).filterIsInstance<Button>().single { it.text == text }
        idleUntil { button("审核资料并生成").isEnabled }
        // The first draft's candidates do not belong to the new original, which is not queried yet.
        assertFalse(button("审核候选并另存").isEnabled)
    }

    @Test
    fun unpaidGenerationIsRefusedAndItsOriginalQueriedAsFailed() {
        // Without paid set, generation is refused and the screen asks for the original to be
        // queried instead of resubmitted.
        val screen = generate("夏季保温杯专场")
        wait(screen, "操作未确认。若已有原编号，请查询原编号，勿重复提交。")
        press(screen, "查询本机原编号")
        wait(screen, "：failed。不会自动重发。")
        // A failed original offers no candidate list.
        assertFalse(screenText(screen), "候选 1" in screenText(screen))
    }

    /**
     * Flattens the hierarchy depth-first, parent before children, and includes views without text
     * such as Spinner.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
