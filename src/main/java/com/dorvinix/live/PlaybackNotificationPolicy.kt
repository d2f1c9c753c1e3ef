/*
 * Picks the modern or legacy start path; level 26 or higher counts as modern.
 */
package com.dorvinix.live

internal object PlaybackNotificationPolicy {
    fun start(sdk: Int, legacy: () -> Unit, modernStart: () -> Unit) {
        if (modern(sdk)) modernStart() else legacy()
    }

    fun modern(sdk: Int) = sdk >= 26 // Build.VERSION_CODES.O
}
