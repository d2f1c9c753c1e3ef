/*
 * Gives library-write encoding one shared 2 MiB limit.
 */
package com.dorvinix.live

object LibraryWriteCanonical {
    const val LIMIT = 2 * 1024 * 1024

    fun encode(value: Any?): String =
        SceneProtocolCanonical.encode(value, LIMIT)
}
