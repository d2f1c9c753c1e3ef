/*
 * Names the disk operations that a DiskFaults hook hears about before they run.
 */
package com.dorvinix.live.update

enum class DiskStep {
    WRITE,
    FORCE,
    CLOSE_OUTPUT,
    CLOSE_INPUT,
    ATOMIC_MOVE,
    READ,
    DELETE,
    RELEASE_LOCK,
    CLOSE_LOCK
}
