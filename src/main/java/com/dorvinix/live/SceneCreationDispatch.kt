/*
 * Sends a scene-creation request at most once for each foreground ticket. It admits the ticket,
 * journals the request hash under a fresh id, checks for cancellation, sends, and then records the
 * server hash. A guard entry in `SceneCreationMemory` is written before the journal is updated and
 * removed afterwards.
 */
package com.dorvinix.live

import java.util.UUID

class SceneCreationDispatch(
  private val journal: SceneCreationJournal,
  private val foreground: SceneCreationForeground,
) {
  fun <T> submit(
    ticket: SceneCreationForeground.Ticket,
    body: ByteArray,
    audioEnabled: Boolean,
    audioJobId: String?,
    current: () -> Boolean,
    send: () -> Pair<T, String>,
  ): T {
    // `admit` uses up the ticket, so a second submit with the same ticket fails here.
    require(foreground.admit(ticket)) {
      "前台状态已变化，请重新确认创建场次。"
    }
    val requestId = UUID.randomUUID().toString()
    journal.begin(
      requestId,
      SceneCreationJournal.requestHash(body),
      audioEnabled,
      audioJobId,
      current,
    )
    // Cancellation is checked after `journal.begin`, so the journal entry for this id remains even
    // when nothing is sent.
    if (!current()) throw SceneCreationException("scene_creation_cancelled")
    val (result, hash) = send()
    val entry = SceneCreationMemoryRecord(journal.namespace, requestId, hash)
    try {
      SceneCreationMemory.remember(entry)
    } catch (_: Exception) {
      // Never continue to creation outcome or cleanup after the guard write fails.
      throw SceneCreationException("scene_creation_write_unconfirmed")
    }
    journal.known(requestId, hash)
    // The guard entry is dropped only after `journal.known` has returned without throwing.
    SceneCreationMemory.forget(entry)
    return result
  }
}
