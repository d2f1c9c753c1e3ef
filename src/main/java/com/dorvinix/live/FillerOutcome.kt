/*
 * Holds the result of one filler playback. A null failureReason means completion, which selects
 * the ack path and completion body. Any other value selects the failure path and body, and then
 * requestId must be non-null.
 */
package com.dorvinix.live

class FillerOutcome(
    val ticket: FillerPlaybackTicket,
    val failureReason: String?,
    val requestId: String?,
) {
    val completed get() = failureReason == null

    fun body(): Map<String, Any?> =
        if (completed) FillerModels.completion(ticket.cue)
        else FillerModels.failure(ticket.cue, requestId!!, failureReason!!)

    val path get() =
        if (completed) "/v1/sessions/${ticket.cue.sessionId}/ack"
        else "/v1/sessions/${ticket.cue.sessionId}/fillers/${ticket.cue.id}/failure"
}
