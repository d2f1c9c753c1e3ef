/*
 * Checks start-page features of MainActivity against a StubService whose ShopRoutes state and
 * capabilities are set before the activity opens: tenant branding, the read-only earnings ledger
 * with paging, the difference between an unlinked tenant and a role refusal, a warning about an
 * old service contract, and a platform checklist dialog. Every test waits for asynchronous loads
 * with idleUntil, then reads the screen through texts and screenText.
 */
package com.dorvinix.live

import android.graphics.Color
import com.dorvinix.live.stub.ShopRoutes
import com.dorvinix.live.stub.StubService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartPageExtrasTest {
    private lateinit var service: StubService

    @Before fun start() { service = startService() }

    @After fun stop() = service.stop()

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun theTenantsBrandingShowsOnTheStartPage() {
        // Branding is set before main() runs, so the first load already returns it.
        ShopRoutes.state(service).apply { displayName = "金麟直播间"; tagline = "好物直达"; accentColor = "#FF8800" }
        val main = main()
        idleUntil { "金麟直播间\n好物直达" in screenText(main) }
        val brand = texts(main.window.decorView).first { it.text == "金麟直播间\n好物直达" }
        // The accent "#FF8800" splits into channels 0xFF, 0x88 and 0x00, which is rgb(255, 136,
        // 0).
        assertEquals(Color.rgb(255, 136, 0), brand.currentTextColor)
    }

    @Test
    fun readsTheLedgerAndItsNextPage() {
        ShopRoutes.state(service).apply {
            link(500)
            // 24 sales of 1000 add up to ¥240.00, so amounts are in hundredths. After the ¥10.00
            // refund and the ¥30.00 settlement, ¥240 − 10 − 30 = ¥200.00 is pending.
            repeat(24) { record("sale", 1000) }
            record("refund", 1000)
            record("settlement", 3000)
        }
        val main = main()
        clickText(main, "收益流水（只读）")
        idleUntil { "下一页" in screenText(main) }
        assertTrue("累计 ¥240.00 · 冲回 ¥10.00 · 已结算 ¥30.00 · 待结算 ¥200.00" in screenText(main))
        // 26 records in total, with 20 rows on the first page.
        assertEquals(20, texts(main.window.decorView).count { it.text.startsWith("销售 ") || it.text.startsWith("结算 ") || it.text.startsWith("退款冲回 ") })
        clickText(main, "下一页")
        // The second page holds the remaining 6 rows, all sales of ¥10.00, and it offers no
        // further page.
        idleUntil { "下一页" !in screenText(main) && texts(main.window.decorView).count { it.text.startsWith("销售 ¥10.00") } == 6 }
        assertTrue(service.calls.any { it == "GET /v1/distribution" })
    }

    @Test
    fun anUnlinkedTenantIsToldApartFromAFailure() {
        val main = main()
        clickText(main, "收益流水（只读）")
        idleUntil { "本客户尚未关联分销身份" in screenText(main) }
        // Same tenant, now an operator: the second click has to produce the role message instead
        // of the unlinked one.
        service.role = "operator"
        clickText(main, "收益流水（只读）")
        idleUntil { "收益流水仅限账户管理员查看" in screenText(main) }
        // Only one distribution request is recorded across the two clicks.
        assertEquals(1, service.calls.count { it == "GET /v1/distribution" })
    }

    @Test
    fun aServiceBelowTheSessionContractIsNamedOnTheConnectionPage() {
        // A contract version of 6 sits below what session creation needs, so connecting succeeds
        // but names the upgrade.
        service.capabilities["contractVersion"] = 6
        val main = main()
        clickText(main, "保存连接并读取服务")
        idleUntil { "已连接服务" in screenText(main) }
        assertTrue("请先升级到 0.7 或更新的麒麟服务，再新建场次。" in screenText(main))
    }

    @Test
    fun showsAPlatformsReadinessChecklist() {
        val main = main()
        clickText(main, "平台接入核对")
        // Picks the second item in the platform list; the checklist dialog that follows is titled
        // for that platform.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertEquals("快手 · 接入核对", shadowOf(dialog).title)
        assertTrue(message.startsWith("平台账号授权：尚未核验\n尚未核验该平台的直播授权。请以平台开放能力和当前账号授权为准。"))
        assertTrue("当前直播间：尚未核验\n尚未核验当前直播间。短链接或主播地址不是已确认的房间。" in message)
        assertTrue(message.endsWith("也不能证明当前直播已经接通。"))
    }
}
