/*
 * Plays the cues of a running scene one after another, starting from an approved playback
 * snapshot. Each pass checks that the run is still current, confirms that the latest snapshot is
 * still bound to the approved one, and reuses the stored speech for the current cue or generates
 * new speech. It then plays that speech unless it was already played, and acknowledges it to move
 * on. Calls to `operations` are separated by `check()`, so a cancellation between any two remote
 * steps stops the run before the next step. The run ends normally when the session reports no
 * `currentCue`, and it returns how many cues were acknowledged.
 */
package com.dorvinix.live

import java.util.concurrent.ExecutionException

class SceneContinuousPlayback(
  private val operations: SceneContinuousOperations,
  private val current: () -> Boolean,
  private val progress: (SceneProtocolPlayback, Int) -> Unit = { _, _ -> },
) {
  // `current()` is read again on every call, so a cancellation is noticed at the next `check()`
  // after any step.
  private fun check() = sceneRequire(current(), "scene_protocol_cancelled")

  @Throws(InterruptedException::class, ExecutionException::class)
  fun run(approved: SceneProtocolPlayback): Int {
    check()
    SceneProtocolCreationAdmission.requireAccount(approved.account)
    sceneRequire(approved.supported &&
      approved.observation.session["status"] == "running", "scene_continuous_not_running")
    // The fresh read must still carry the approved token and cue hash, or the control changed
    // between approval and start.
    var playback = operations.read(approved.record)
    check()
    sceneRequire(playback.token == approved.token &&
      playback.cueHash == approved.cueHash, "scene_protocol_control_changed")
    // `index` counts acknowledged cues; it is both the progress position and the return value.
    var index = 0
    while (true) {
      check()
      // Each snapshot is compared with `approved` and not with the previous one, so small changes
      // cannot add up over many passes.
      requireBound(approved, playback)
      val control = playback.record.control
      // A control that has no result yet means an earlier operation is unsettled, so the run stops
      // instead of playing over it.
      sceneRequire(control == null || control.result != null, "scene_protocol_control_pending")
      // A session with no current cue ends the run; if there was none at the start, the result is
      // 0.
      val currentCue = playback.observation.session["currentCue"] ?: return index
      val voiceId = SceneProtocolModels.map(currentCue)["voiceId"]
      sceneRequire(voiceId is String && voiceId.isNotBlank(), "scene_speech_unsupported_cue")
      progress(playback, index)
      check()
      // A null cue hash is rejected as an unsupported cue and is never used for a lookup.
      val entry = operations.latest(playback.record,
        playback.cueHash ?: throw SceneProtocolException("scene_speech_unsupported_cue"))
      check()
      // A stored entry is reused only if it belongs to this record, is not cancelled and has the
      // same cue hash; it is then queried, not generated again.
      entry?.original?.requireOriginal(playback.record)
      if (entry != null) sceneRequire(!entry.cancelled &&
        entry.original.cueHash == playback.cueHash, "scene_speech_storage_invalid")
      val metadata = if (entry == null) operations.generate(playback)
      else operations.query(playback, entry.original)
      check()
      metadata.original.requireCurrent(playback)
      SceneContinuousRecovery.requireReady(metadata.status, metadata.audio != null)
      // Playback is skipped when the entry already shows a completed play, so a resumed run does
      // not replay a cue. The completion must match the original, the audio hash and the profile;
      // `requireReady` already required the audio to be present.
      if (entry == null || entry.playback?.completed != true) {
        val completed = operations.play(playback, metadata)
        check()
        sceneRequire(completed.original == metadata.original &&
          completed.audioHash == checkNotNull(metadata.audio).sha256 &&
          completed.profile == metadata.profile, "scene_speech_completion_denied")
      }
      val next = operations.acknowledge(playback, metadata.original)
      check()
      requireBound(approved, next)
      // The acknowledgement must move to a different cue hash; if the hash stayed the same, the
      // loop would repeat the same cue forever.
      sceneRequire(next.cueHash != playback.cueHash, "scene_continuous_no_progress")
      index += 1
      playback = next
    }
  }

  // Any difference in identity, receipt, content revision, loop setting, interaction or reply
  // fields, or the listed runtime settings stops the run.
  private fun requireBound(
    original: SceneProtocolPlayback,
    value: SceneProtocolPlayback,
  ) {
    val running = value.account == original.account &&
      value.record.binding == original.record.binding &&
      value.record.requestId == original.record.requestId &&
      value.record.expectedServerHash == original.record.expectedServerHash &&
      value.observation.receipt == original.observation.receipt &&
      value.observation.session["contentRevision"] == original.observation.session["contentRevision"]
    sceneRequire(running, "scene_protocol_identity_changed")
    sceneRequire((value.observation.session["settings"] as? Map<*, *>)?.get("scriptLoop") ==
      (original.observation.session["settings"] as? Map<*, *>)?.get("scriptLoop"), "scene_continuous_loop_changed")
    // A missing or non-map `settings` becomes null, so a key missing on both sides compares as
    // null == null and passes.
    val oldSettings = original.observation.session["settings"] as? Map<*, *>
    val settings = value.observation.session["settings"] as? Map<*, *>
    sceneRequire(original.observation.session["sceneSpeechQuestions"] ==
      value.observation.session["sceneSpeechQuestions"], "scene_question_changed")
    sceneRequire(original.observation.session["sceneIdleInteraction"] ==
      value.observation.session["sceneIdleInteraction"], "scene_idle_changed")
    sceneRequire(original.observation.session["sceneSpeechInteractions"] ==
      value.observation.session["sceneSpeechInteractions"], "scene_interaction_changed")
    sceneRequire(original.observation.session["sceneReplyPolicy"] ==
      value.observation.session["sceneReplyPolicy"], "scene_continuous_report_changed")
    val liveRuntimeUnchanged =
      listOf(
        "likeQuestions",
        "strongInteraction",
        "idleInteraction",
        "interactionAtBoundary",
        "interactionTemplates",
        "welcome",
        "like",
        "follow",
        "gift",
        "reportIntervalSeconds",
        "reportMode",
        "reportTimeZone",
        "reportTemplate",
        "autoReply",
        "replyMode",
        "replyAtBoundary",
        "keywordOnly",
        "keywordRules",
        "replyMergeWindowSeconds",
        "rewriteMode",
        "rewriteStyle",
        "maxAiRequests",
        "forbiddenWords",
      ).all { oldSettings?.get(it) == settings?.get(it) }
    sceneRequire(liveRuntimeUnchanged,
      "scene_continuous_report_changed")
    // Every snapshot checked here, including the next one after an acknowledgement, must still be
    // supported and running.
    sceneRequire(value.supported && value.observation.session["status"] == "running",
      "scene_continuous_not_running")
  }
}
