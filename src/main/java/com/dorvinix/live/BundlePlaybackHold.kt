/*
 * Keeps one hold message, cut to 700 characters, which start, resume, skip or stop controls or
 * reset clear.
 */
package com.dorvinix.live

class BundlePlaybackHold {
    var message: String? = null
        private set

    fun hold(reason: String) {
        message = reason.take(700)
    }

    fun control(action: String) {
        if (action in setOf("start", "resume", "skip", "stop")) message = null
    }

    fun reset() { message = null }
}
