/*
 * Holds a clone resource's state, revision, availability, optional voice id and last error, and
 * whether cleanup is pending.
 */
package com.dorvinix.live

data class CloneResource(
    val id: String,
    val name: String,
    val state: String,
    val revision: Long,
    val available: Boolean,
    val voiceId: String?,
    val locale: String,
    val createdAt: Long,
    val updatedAt: Long,
    val lastError: String?,
    val cleanupPending: Boolean
)
