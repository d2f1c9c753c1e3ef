/*
 * Holds one task candidate built by TaskCandidateModels.parse, where productId and productRevision
 * are either both set or both null.
 */
package com.dorvinix.live

data class TaskCandidate(
    val sessionId: String,
    val revision: Long,
    val platform: String,
    val scriptId: String,
    val scriptRevision: Long,
    val productId: String?,
    val productRevision: Long?,
    val title: String,
    val status: String,
)
