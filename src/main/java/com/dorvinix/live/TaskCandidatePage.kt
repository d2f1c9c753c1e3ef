package com.dorvinix.live

/**
 * Holds one parsed page of candidates, the next offset or null, and the snapshot string.
 */
data class TaskCandidatePage(val items: List<TaskCandidate>, val nextOffset: Int?, val snapshot: String)
