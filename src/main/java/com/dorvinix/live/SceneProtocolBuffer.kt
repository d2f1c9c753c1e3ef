/*
 * Byte buffer whose erase zero-fills the backing array, then resets its count.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream

internal class SceneProtocolBuffer : ByteArrayOutputStream() {
    fun erase() {
        java.util.Arrays.fill(buf, 0.toByte())
        reset()
    }
}
