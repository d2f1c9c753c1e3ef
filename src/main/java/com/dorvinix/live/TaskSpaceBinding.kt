/*
 * Value record tying a session to a content revision and a script revision, with a nullable
 * product id and product revision.
 */
package com.dorvinix.live

data class TaskSpaceBinding(
    val sessionId: String,
    val contentRevision: Long,
    val assignmentEpoch: String,
    val platform: String,
    val scriptId: String,
    val scriptRevision: Long,
    val productId: String?,
    val productRevision: Long?,
)
