/*
 * Runs a bundled JavaScript probe in the WebView on the main thread and reports at most one result
 * to completed. start reads the script asset, arms a 7-second timeout and evaluates it with
 * "start". While the script answers pending, it is re-run with "read" every 100 ms. Every path
 * ends in finish, which closes the probe and turns any outcome into a page-changed failure once
 * current returns false.
 */
package com.dorvinix.live

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.io.Closeable
import java.util.UUID
import org.json.JSONObject
import org.json.JSONTokener

/** Runs the room probe script in a WebView and reports its result while the room page stays current. */
class CreatorRoomProbe(
    private val web: WebView,
    private val current: () -> Boolean,
    private val completed: (Result<Map<String, Any?>>) -> Unit,
) : Closeable {
    /**
     * Both the timeout and the polling steps are posted here, so close can cancel them together.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Per-instance key passed to every script call, so the "close" call reaches the same script
     * state as "start" and "read".
     */
    private val key = "__kirin_room_${UUID.randomUUID().toString().replace("-", "")}"
    private var closed = false
    private var script = ""

    /** Loads the probe script and polls it until it returns a non-pending result or times out. */
    fun start() {
        // This check sits outside the try, so calling from another thread throws to the caller
        // instead of reaching completed.
        check(Looper.myLooper() == Looper.getMainLooper())
        try {
            check(!closed && current())
            script = web.context.assets.open("creator-room-probe.js")
                .bufferedReader().use { it.readText() }
            main.postDelayed({ finish(Result.failure(IllegalStateException("Room check timed out"))) }, 7_000L)
            evaluate("start")
        } catch (err: Exception) {
            finish(Result.failure(err))
        }
    }

    private fun evaluate(operation: String) {
        if (closed) return
        if (!current()) return finish(Result.failure(IllegalStateException("Room page changed")))
        try {
            web.evaluateJavascript(
                "($script)(${JSONObject.quote(key)},${JSONObject.quote(operation)})",
            ) { raw ->
                if (closed) return@evaluateJavascript
                if (!current()) return@evaluateJavascript finish(Result.failure(IllegalStateException("Room page changed")))
                try {
                    // raw is the JSON encoding of the script's return value and must fit in 2048
                    // characters. The script must return a string: the first parse unwraps it, and
                    // the second parses that text as an object.
                    require(raw != null && raw.length <= 2048)
                    val text = JSONTokener(raw).nextValue() as? String
                        ?: throw IllegalStateException("Invalid room response")
                    val result = BundleJson.map(JSONObject(text))
                    // Only a map equal to exactly status=pending keeps polling. A pending status
                    // with any extra key counts as a final result.
                    if (result == mapOf("status" to "pending")) {
                        main.postDelayed({ evaluate("read") }, 100L)
                    } else finish(Result.success(result))
                } catch (err: Exception) {
                    finish(Result.failure(err))
                }
            }
        } catch (err: Exception) {
            finish(Result.failure(err))
        }
    }

    private fun finish(result: Result<Map<String, Any?>>) {
        if (closed) return
        // close runs before completed, so a callback that calls back into the probe finds it
        // already closed.
        val stillCurrent = current()
        close()
        completed(if (stillCurrent) result else Result.failure(IllegalStateException("Room page changed")))
    }

    /** Drops pending callbacks and asks the script to clean up. */
    override fun close() {
        if (closed) return
        closed = true
        // A null token removes every pending runnable, including the timeout and any scheduled
        // read.
        main.removeCallbacksAndMessages(null)
        if (script.isNotEmpty()) {
            runCatching {
                web.evaluateJavascript("($script)(${JSONObject.quote(key)},\"close\")", null)
            }
        }
        script = ""
    }
}
