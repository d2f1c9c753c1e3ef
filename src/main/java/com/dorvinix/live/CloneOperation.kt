/*
 * Holds a clone request's kind, status and remote and billing outcome, plus optional audio and
 * error code.
 */
package com.dorvinix.live

data class CloneOperation(
    val requestId: String,
    val kind: String,
    val resourceId: String?,
    val status: String,
    val code: String?,
    val dispatched: Boolean?,
    val remoteOutcome: String,
    val billingState: String,
    val audio: CloneAudio?
)
