/*
 * Exercises MainActivity's console dialogs against a StubService seeded with one script and one
 * product, which connect() loads by pressing refresh before each test. Dialogs are found through
 * ShadowDialog by any text they show, newest first. Each field is taken as the view right after
 * its label, so the helpers depend on each dialog's layout order. The tests cover template preview
 * and save with revision conflicts, product editing and validation, every section of the
 * next-session settings, and the legacy notice for filler phrases. Checks read the UI text, the
 * stub's recorded calls and its stored JSON.
 */
package com.dorvinix.live

import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import com.dorvinix.live.stub.StubService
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityConsoleTest {
    private lateinit var service: StubService
    private lateinit var activity: MainActivity
    /**
     * These JSON objects are held by the stub, so tests read them after saves, and under
     * service.lock they change them to act as edits made elsewhere.
     */
    private lateinit var script: JSONObject
    private lateinit var product: JSONObject

    @Before
    fun connect() {
        service = startService()
        script = service.addScript("开场稿", "大家好。")
        product = service.addProduct("桂花乌龙", "每罐 100 克。")
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, "刷新资料")
        // Waiting for the product entry means the library list has loaded before any test clicks
        // an item.
        idleUntil { "商品 · 桂花乌龙" in screenText(activity) }
    }

    @After
    fun stop() = service.stop()

    /** The shown dialog holding [text], newest first. */
    private fun dialog(text: String): Dialog = ShadowDialog.getShownDialogs().reversed()
        .first { it.isShowing && texts(it.window!!.decorView).any { view -> view.text.toString() == text } }

    private fun dialogText(text: String) = texts(dialog(text).window!!.decorView).joinToString("\n") { it.text.toString() }

    private fun click(text: String) {
        texts(dialog(text).window!!.decorView).first { it.text.toString() == text }.performClick()
        // Idling the main looper lets the click handlers and any posted dialog updates run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The field after the label [label] in the dialog showing [dialogText]. */
    private fun field(dialogText: String, label: String): EditText {
        val views = texts(dialog(dialogText).window!!.decorView)
        // The +1 index takes the view that follows the label in traversal order, and the cast
        // fails if that view is not an EditText.
        return views[views.indexOfFirst { it.text.toString() == label } + 1] as EditText
    }

    @Test
    fun listsScriptsAndProductsAndRefreshesThem() {
        assertTrue(screenText(activity).contains("讲稿 · 开场稿"))
        service.addProduct("茉莉花茶")
        clickText(activity, "刷新资料")
        idleUntil { "商品 · 茉莉花茶" in screenText(activity) }
    }

    @Test
    fun previewsAndSavesATemplateAndRefusesAnInvalidOne() {
        clickText(activity, "讲稿 · 开场稿")
        val input = field("预览模板表达", "泛化模板（最多50000字符）")
        input.setText("只有正文")
        click("预览模板表达")
        assertTrue(dialogText("预览模板表达").contains("请至少添加一个 {{节点名|表达一|表达二}} 节点。"))
        // A template with no double-brace node is refused locally, so no preview request is sent.
        assertFalse(service.calls.contains("POST /v1/templates/preview"))

        // The node has two alternatives, and the asserted preview keeps the first one.
        input.setText("{{开场|欢迎大家|大家好}}，今天介绍新品。")
        click("预览模板表达")
        idleUntil { "预览正文" in dialogText("预览模板表达") }
        assertTrue(dialogText("预览模板表达").contains("欢迎大家，今天介绍新品。"))
        click("确认预览并保存讲稿")
        // A successful save bumps the script to revision 2 and is followed by a second script
        // listing, so the library is read again.
        idleUntil { script.optInt("revision") == 2 && service.calls.count { it == "GET /v1/scripts" } >= 2 }
        assertEquals("欢迎大家，今天介绍新品。", script.getString("content"))
        // The local template draft stored under template_ plus the script id is empty once the
        // save succeeds.
        assertEquals(0, LocalStore(activity).read("template_${script.getString("id")}", LocalStore(activity).profile()).length())
    }

    @Test
    fun aTemplateOnAnOlderRevisionIsRefusedUntilTheLatestIsAdopted() {
        clickText(activity, "讲稿 · 开场稿")
        field("预览模板表达", "泛化模板（最多50000字符）").setText("{{开场|欢迎大家|大家好}}")
        click("预览模板表达")
        idleUntil { "预览正文" in dialogText("预览模板表达") }
        // Under service.lock the stub now holds a newer revision than the preview was based on, so
        // the save must be refused as a conflict that leaves this content in place.
        synchronized(service.lock) { script.put("revision", 2).put("content", "别处改过的正文。") }
        click("确认预览并保存讲稿")
        idleUntil { "讲稿已有更新版本，请核对后重试。" in dialogText("预览模板表达") }
        assertEquals("别处改过的正文。", script.getString("content"))

        click("冲突时核对最新讲稿版本")
        // runCatching turns the lookup failure from first() into a failed result, so this waits
        // until the review dialog for the latest version appears.
        idleUntil { runCatching { dialog("已核对，以此版本重新预览") }.isSuccess }
        click("已核对，以此版本重新预览")
        click("预览模板表达")
        idleUntil { "预览正文" in dialogText("预览模板表达") }
        click("确认预览并保存讲稿")
        idleUntil { script.optInt("revision") == 3 }
        assertEquals("欢迎大家", script.getString("content"))
    }

    @Test
    fun editsPreviewsAndSavesProductsAndRefusesAnEmptyName() {
        clickText(activity, "商品 · 桂花乌龙")
        field("审核并保存到服务", "名称").setText("桂花乌龙 礼盒")
        field("审核并保存到服务", "售价").setText("88")
        click("预览完整知识")
        assertTrue(dialogText("审核商品知识").contains("88"))
        dialog("审核商品知识").dismiss()
        click("审核并保存到服务")
        click("确认资料并保存到服务")
        idleUntil { "商品 · 桂花乌龙 礼盒" in screenText(activity) }
        assertEquals(2, product.getInt("revision"))
        // The typed sale price 88 is stored with two decimals, as 88.00.
        assertEquals("88.00", product.getJSONObject("details").getString("salePrice"))

        clickText(activity, "新建商品资料")
        click("审核并保存到服务")
        // An empty name is refused inside the dialog before any POST /v1/products is sent.
        assertTrue(dialogText("审核并保存到服务").contains("请填写商品或服务名称。"))
        assertFalse(service.calls.contains("POST /v1/products"))
        field("审核并保存到服务", "名称").setText("茉莉花茶")
        // The dialog is closed with a name typed, and reopening new product must restore that
        // unsaved name.
        dialog("审核并保存到服务").dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        clickText(activity, "新建商品资料")
        assertEquals("茉莉花茶", field("审核并保存到服务", "名称").text.toString())
        click("审核并保存到服务")
        click("确认资料并保存到服务")
        idleUntil { "商品 · 茉莉花茶" in screenText(activity) }
        assertEquals(2, service.products.size)
    }

    @Test
    fun changesEachSettingsSectionAndShowsItsSummary() {
        clickText(activity, "下一场设置")
        fun summary() = dialogText("保存下一场设置")

        click("报时与免打扰")
        field("保留这些修改", "报时间隔（秒，0 关闭）").setText("120")
        click("保留这些修改")
        // 120 seconds is refused because the interval must be 0 or 300–86400, so 600 is accepted
        // next.
        assertTrue(dialogText("保留这些修改").contains("报时间隔需为 0 或 300–86400 秒。"))
        field("保留这些修改", "报时间隔（秒，0 关闭）").setText("600")
        click("保留这些修改")
        assertTrue(summary(), "每 600 秒报时 · Asia/Shanghai" in summary())

        click("段间停顿")
        click("启用段间停顿")
        field("保留这些修改", "基础停顿（毫秒）").setText("500")
        click("保留这些修改")
        assertTrue(summary(), "段间停顿 500 毫秒 · 随机幅度 80 毫秒" in summary())

        click("合并、粉丝团与参与")
        field("保留这些互动修改", "确定性回答合并短窗（0关闭）").setText("5")
        click("保留这些互动修改")
        assertTrue(summary(), "确定性回答合并：5 秒" in summary())

        click("问答与观众互动")
        click("点赞")
        click("保留这些修改")
        assertTrue(summary(), "点赞互动已开启" in summary())

        click("点赞后主动提问")
        click("开启点赞后 AI 主动提问")
        click("保留这些修改")
        assertTrue(summary(), "点赞后主动提问 · 间隔" in summary())

        click("购买位置引导")
        idleUntil { "服务支持；请核对本次具体文字。" in dialogText("我已核对位置、回复与关键词") }
        click("下一场启用购买位置引导")
        field("我已核对位置、回复与关键词", "字面关键词").setText("怎么买")
        field("我已核对位置、回复与关键词", "普通文字回复").setText("点左下角小黄车 1 号。")
        click("我已核对位置、回复与关键词")
        click("确认")
        click("保留这些修改")
        assertTrue(summary(), "购买位置引导已确认 · 1个关键词" in summary())
        // Section edits are kept in the dialog and marked unsaved until the save button is
        // pressed, and then the saved LocalStore settings hold each value.
        assertTrue("尚未保存" in summary())

        click("保存下一场设置")
        assertFalse("尚未保存" in summary())
        val saved = LocalStore(activity).settings
        assertEquals(600, saved.getInt("reportIntervalSeconds"))
        assertEquals(500, saved.getJSONObject("pacing").getInt("basePauseMs"))
        assertEquals(5, saved.getInt("replyMergeWindowSeconds"))
        assertTrue(saved.getBoolean("like"))
        assertTrue(saved.getJSONObject("likeQuestions").getBoolean("enabled"))
        assertTrue(saved.getJSONObject("purchaseGuide").getBoolean("confirmed"))
    }

    @Test
    fun fillerPhrasesShowTheLegacyNotice() {
        clickText(activity, "本场过渡短语")
        // The click must surface LegacySceneAccessPolicy.notice as the latest toast.
        assertEquals(LegacySceneAccessPolicy.notice, ShadowToast.getTextOfLatestToast())
    }
}
