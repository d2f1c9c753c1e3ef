/*
 * A closeable byte sink. write and sync may throw IOException, and the caller must close it.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.IOException

interface SceneCreationWriter : Closeable {
    @Throws(IOException::class)
    fun write(bytes: ByteArray)

    @Throws(IOException::class)
    fun sync()
}
