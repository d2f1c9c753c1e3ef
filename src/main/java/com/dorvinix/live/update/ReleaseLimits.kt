/*
 * Shared ceilings: 32 KiB envelope, 16 KiB payload, 250 MiB APK, 2^53−1 integers, Int.MAX_VALUE
 * builds.
 */
package com.dorvinix.live.update

object ReleaseLimits {
    const val ENVELOPE = 32 * 1024
    const val PAYLOAD = 16 * 1024
    const val MAX_APK_BYTES = 250L * 1024L * 1024L
    const val MAX_SAFE_INTEGER = (1L shl 53) - 1
    const val MAX_BUILD = Int.MAX_VALUE.toLong()
}
