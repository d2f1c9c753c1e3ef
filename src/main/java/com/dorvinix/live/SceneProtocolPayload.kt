package com.dorvinix.live

import java.io.Closeable

/** Request bytes and an optional projection; both are zeroed on close. */
internal class SceneProtocolPayload(val bytes: ByteArray, val projection: ByteArray? = null) : Closeable {
    /**
     * Buffers are wiped in place. Any reference held elsewhere sees zeros after close.
     */
    override fun close() {
        bytes.fill(0)
        projection?.fill(0)
    }
}
