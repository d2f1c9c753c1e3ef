package com.dorvinix.live

/**
 * Platform audio focus operations that return raw Int results and register change callbacks.
 */
internal interface PlaybackPlatformFocus {
    fun request(): Int
    fun abandon(): Int
    fun listen(change: (Int) -> Unit)
}
