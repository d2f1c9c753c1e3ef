/*
 * Calls failure instead of success if start throws; exceptions from success propagate.
 */
package com.dorvinix.live

object ReplyPreviewStart {
    fun run(start: () -> Unit, success: () -> Unit, failure: () -> Unit) {
        try { start() } catch (_: Exception) { failure(); return }
        success()
    }
}
