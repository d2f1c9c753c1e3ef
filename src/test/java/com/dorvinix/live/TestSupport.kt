package com.dorvinix.live

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvinix.live.stub.AndroidKeyStoreStandIn
import com.dorvinix.live.stub.StubService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs the keystore stand-in, starts the stand-in service and saves it as the app's connection; stop it when done. */
fun startService(): StubService {
    AndroidKeyStoreStandIn.install()
    val service = StubService().start()
    LocalStore(RuntimeEnvironment.getApplication()).saveConnection(service.endpoint, service.token)
    return service
}

/** Idles the main looper until [cond] holds, failing after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 30_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/** Every shown TextView (buttons included) under [root], depth first. */
fun texts(root: View): List<TextView> = when {
    root.visibility != View.VISIBLE -> emptyList()
    root is TextView -> listOf(root)
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
    else -> emptyList()
}

fun screenText(activity: Activity): String =
    texts(activity.window.decorView).joinToString("\n") { it.text.toString() }

/** Clicks the shown view whose text is exactly [text]; a disabled one is refused, as a finger would find it. */
fun clickText(activity: Activity, text: String) {
    val view = texts(activity.window.decorView).firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no \"$text\" on screen:\n${screenText(activity)}")
    check(view.isEnabled) { "\"$text\" is disabled:\n${screenText(activity)}" }
    check(view.performClick()) { "\"$text\" has no click handler" }
    shadowOf(Looper.getMainLooper()).idle()
}
