/*
 * Checks MainActivity's connection form and screen buttons under Robolectric. Saving the stub's
 * token must read the service library back, empty the token field and keep the token in
 * LocalStore. Malformed endpoints must be refused with the validation message, and the stored
 * endpoint must stay unchanged. Each button after the screen-list heading must start a declared
 * activity, and no two buttons may start the same one.
 */
package com.dorvinix.live

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun savingAConnectionReadsTheServiceAndItsLibraryBack() {
        val service = startService()
        try {
            service.addScript("开场白", "欢迎来到直播间")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val fields = texts(activity.window.decorView).filterIsInstance<EditText>()
            // The first EditText is the endpoint field, and it must open already filled with
            // service.endpoint.
            assertEquals(service.endpoint, fields[0].text.toString())
            fields[1].setText(service.token)
            clickText(activity, "保存连接并读取服务")
            idleUntil { "讲稿 · 开场白" in screenText(activity) }
            assertTrue(screenText(activity).contains("已连接服务"))
            // A successful save empties the token field, so the token is read back only through
            // LocalStore.
            assertEquals("", fields[1].text.toString())
            assertEquals(service.token, LocalStore(activity).profile().token)
        } finally {
            service.stop()
        }
    }

    @Test
    fun aMalformedEndpointIsRefusedWithTheCodesMessageAndNothingIsSaved() {
        val service = startService()
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val endpoint = texts(activity.window.decorView).filterIsInstance<EditText>()[0]
            // Plain HTTP is refused in this build, and a root ending in /v1 is refused next;
            // neither attempt changes the stored endpoint.
            endpoint.setText("http://other.example")
            clickText(activity, "保存连接并读取服务")
            assertTrue(screenText(activity).contains("正式版仅接受 HTTPS；HTTP 仅用于调试构建。"))
            endpoint.setText("https://other.example/v1")
            clickText(activity, "保存连接并读取服务")
            assertTrue(screenText(activity).contains("填写服务根地址，不附加 /v1 路径。"))
            assertEquals(service.endpoint, LocalStore(activity).profile().endpoint)
        } finally {
            service.stop()
        }
    }

    @Test
    fun eachScreenButtonOpensItsScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val views = texts(activity.window.decorView)
        // Each Button after the heading is clicked in turn, and nextStartedActivity takes the
        // intent that each click started.
        val opened = views.drop(views.indexOfFirst { it.text == "功能页面" }).filterIsInstance<Button>().map { button ->
            button.performClick()
            shadowOf(activity).nextStartedActivity
        }
        val declared = RuntimeEnvironment.getApplication().packageManager
            .getPackageInfo(activity.packageName, android.content.pm.PackageManager.GET_ACTIVITIES).activities!!.map { it.name }
        assertTrue(opened.isNotEmpty())
        opened.forEach { assertTrue("${it.component} is declared", it.component!!.className in declared) }
        // The intent URIs are compared so that no two buttons start the same screen with the same
        // extras.
        assertEquals(opened.size, opened.map { it.toUri(0) }.toSet().size)
    }
}
