package com.dorvinix.live.stub

// The host of the `start` script: runs the app's MainActivity under Robolectric against the
// stand-in service, prints what the screen shows and saves target/start.png. Its name does not
// match surefire's test includes, so `mvn test` leaves it out.

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorvinix.live.clickText
import com.dorvinix.live.idleUntil
import com.dorvinix.live.screenText
import com.dorvinix.live.startService
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartHost {
    @Test
    fun start() {
        val service = startService()
        try {
            service.addScript("开场白", "欢迎来到直播间。")
            service.addProduct("保温杯", "316 不锈钢内胆，容量 500 毫升。")
            @Suppress("UNCHECKED_CAST")
            val main = Class.forName("com.dorvinix.live.MainActivity") as Class<Activity>
            val activity = Robolectric.buildActivity(main).setup().get()
            clickText(activity, "保存连接并读取服务")
            runCatching { idleUntil { "商品 · " in screenText(activity) } }
            println("=== ${service.endpoint} - screen:\n" + screenText(activity))
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("=== saved target/start.png")
        } finally {
            service.stop()
        }
    }
}
