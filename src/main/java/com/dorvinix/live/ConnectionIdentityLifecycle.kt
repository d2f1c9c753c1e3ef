package com.dorvinix.live

/**
 * Holds one process-wide barrier instance for shared connection-identity checks.
 */
object ConnectionIdentityLifecycle {
    val barrier = ConnectionIdentityBarrier()
}
