/*
 * Status snapshot with completed, queued and event counters; only currentContentRevision may be
 * null.
 */
package com.dorvinix.live

data class TaskSpaceState(
    val status: String,
    val bindingStatus: String,
    val currentContentRevision: Long?,
    val completed: Long,
    val queued: Long,
    val eventCount: Long,
)
