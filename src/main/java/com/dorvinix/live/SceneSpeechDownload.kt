/*
 * Holds two byte arrays. close() overwrites both with zeros in place.
 */
package com.dorvinix.live

import java.io.Closeable

class SceneSpeechDownload(
    val bytes: ByteArray,
    val projection: ByteArray
) : Closeable {
    override fun close() {
        bytes.fill(0)
        projection.fill(0)
    }
}
