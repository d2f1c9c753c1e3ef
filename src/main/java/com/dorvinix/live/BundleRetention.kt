/*
 * Groups a bundle window with its resource count and retained count.
 */
package com.dorvinix.live

internal data class BundleRetention(
    val window: BundleWindow,
    val resourceCount: Int,
    val retained: Int
)
