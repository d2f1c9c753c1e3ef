/*
 * Once any observed mutation has started network work, mayClearNewIntent stays false; retrying the
 * original also blocks it.
 */
package com.dorvinix.live

class ServiceToolsDispatch {
    @Volatile
    private var attempted = false

    fun observeMutation(networkStarted: Boolean) {
        if (networkStarted) attempted = true
    }

    fun mayClearNewIntent(retryingOriginal: Boolean): Boolean =
        !retryingOriginal && !attempted
}
