/*
 * Names the results a checkpoint recovery can report.
 */
package com.dorvinix.live.update

enum class CheckpointRecovery {
    NOTHING_PENDING,
    DISCARDED_UNPUBLISHED,
    CONFIRMED_ALREADY_COMMITTED
}
