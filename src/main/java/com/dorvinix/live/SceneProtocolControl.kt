/*
 * Builds and checks playback control operations (start, pause, resume and ack) for a scene
 * creation request, and checks the server's playback review that comes before them. validate gates
 * every control; request feeds it into hash, body, query and cancelBody. hash is a SHA over a
 * canonical encoding of the creation record plus the request map, and result recomputes it to
 * match the server's requestHash. playback turns a raw review response into a
 * SceneProtocolPlayback after checking receipt, capability flags and the current cue hash.
 * requireAction then checks a reviewed playback against an action and the session status.
 */
package com.dorvinix.live

import java.time.Instant
import java.time.format.DateTimeFormatterBuilder

object SceneProtocolControl {
  /**
   * "ack" is accepted by validate but kept out of this set, so requireAction rejects it.
   */
  private val actions = setOf("start", "pause", "resume")

  fun validate(value: SceneProtocolControlRecord) {
    SceneProtocolModels.id(value.requestId)
    SceneProtocolModels.hash(value.expectedToken)
    sceneRequire(value.action in actions || value.action == "ack", "scene_protocol_control_invalid")
    // An ack must carry valid cue and audio hashes, and any other action must carry neither.
    if (value.action == "ack") {
      SceneProtocolModels.hash(value.cueHash)
      SceneProtocolModels.hash(value.audioHash)
    } else {
      sceneRequire(value.cueHash == null && value.audioHash == null, "scene_protocol_control_invalid")
    }
    // A result is optional, but when present its status must be applied or cancelled.
    value.result?.let {
      sceneRequire(it.status in setOf("applied", "cancelled"), "scene_protocol_control_invalid")
      date(it.createdAt)
    }
  }

  // Accepts only an ISO-8601 instant that round-trips with millisecond precision.
  private fun date(value: String) {
    // appendInstant(3) always prints exactly three fractional digits, so an instant without a
    // fraction, or with six digits, formats differently and is rejected.
    try {
      val parsed = DateTimeFormatterBuilder()
        .appendInstant(3)
        .toFormatter()
        .format(Instant.parse(value))
      sceneRequire(parsed == value, "scene_protocol_control_invalid")
    } catch (_: Exception) {
      throw SceneProtocolException("scene_protocol_control_invalid")
    }
  }

  fun path(original: SceneProtocolRecord): String {
    // The path uses the creation record's requestId, not the control's.
    return "/v1/session-creations/${original.requestId}/playback/operations"
  }

  /**
   * validate runs first, so an invalid control throws before any map is built; evidence is set
   * only for ack.
   */
  fun request(c: SceneProtocolControlRecord): Map<String, Any?> = validate(c).let {
    mapOf(
      "action" to c.action,
      "expectedToken" to c.expectedToken,
      "cueHash" to c.cueHash,
      "evidence" to if (c.action == "ack") "scene_speech_complete" else null,
      "audioHash" to c.audioHash,
    )
  }

  fun hash(r: SceneProtocolRecord, c: SceneProtocolControlRecord): String {
    // prepare runs on the record before anything is hashed.
    SceneProtocolStop.prepare(r)
    // Because request(c) validates, hashing an invalid control throws; query, cancelBody and
    // result all recompute this value.
    return ServiceToolsModels.sha(SceneProtocolCanonical.encode(mapOf(
      "creationRequestId" to r.requestId,
      "scopeId" to r.binding.scopeId,
      "creationRequestHash" to r.expectedServerHash,
      "request" to request(c),
    )).toByteArray(Charsets.UTF_8))
  }

  fun body(r: SceneProtocolRecord, c: SceneProtocolControlRecord): Map<String, Any?> {
    // The added keys do not overlap the request keys, so nothing is overwritten.
    return request(c) + mapOf(
      "requestId" to c.requestId,
      "expectedScope" to r.binding.scopeId,
      "expectedRequestHash" to r.expectedServerHash,
    )
  }

  fun query(r: SceneProtocolRecord, c: SceneProtocolControlRecord): String {
    // Targets a single operation by the control's requestId under the creation path.
    return path(r) + "/" + c.requestId +
      "?expectedScope=" + r.binding.scopeId +
      "&expectedRequestHash=" + r.expectedServerHash +
      "&expectedOperationHash=" + hash(r, c)
  }

  fun cancelBody(r: SceneProtocolRecord, c: SceneProtocolControlRecord): Map<String, String> {
    // Unlike body, this sends the operation hash in place of the full request fields.
    return mapOf(
      "expectedScope" to r.binding.scopeId,
      "expectedRequestHash" to r.expectedServerHash,
      "expectedOperationHash" to hash(r, c),
      "action" to c.action,
    )
  }

  fun result(
    response: Map<String, Any?>,
    account: SceneProtocolAccount,
    r: SceneProtocolRecord,
    c: SceneProtocolControlRecord,
  ): SceneProtocolControlResult {
    // The key set must match exactly, so an extra or missing key fails.
    val map = SceneProtocolModels.unwrap(response, account)
    sceneRequire(
      map.keys == setOf(
        "scenePlaybackContractVersion",
        "requestId",
        "creationRequestId",
        "scopeId",
        "creationRequestHash",
        "requestHash",
        "action",
        "status",
        "sessionId",
        "createdAt",
        "automaticRetry",
      ),
      "scene_protocol_control_mismatch",
    )
    SceneProtocolStop.requireCapability(map)
    // Each echoed field must equal the local value; sessionId is compared to the receipt's, which
    // is null when there is no receipt, and automaticRetry must be exactly false.
    sceneRequire(
      map["requestId"] == c.requestId &&
        map["creationRequestId"] == r.requestId &&
        map["scopeId"] == r.binding.scopeId &&
        map["creationRequestHash"] == r.expectedServerHash &&
        map["requestHash"] == hash(r, c) &&
        map["action"] == c.action &&
        map["sessionId"] == r.receipt?.sessionId &&
        map["automaticRetry"] == false,
      "scene_protocol_control_mismatch",
    )
    // A missing or non-string status or createdAt becomes an empty string, which validate then
    // rejects.
    val result = SceneProtocolControlResult(status = map["status"] as? String ?: "", createdAt = map["createdAt"] as? String ?: "")
    // The result is checked on a copy of the control.
    validate(c.copy(result = result))
    return result
  }

  fun playback(
    response: Map<String, Any?>,
    account: SceneProtocolAccount,
    r: SceneProtocolRecord,
  ): SceneProtocolPlayback {
    SceneProtocolModels.hash(account.authorizationId)
    SceneProtocolStop.prepare(r)
    val map = SceneProtocolModels.unwrap(response, account)
    sceneRequire(
      map.keys == setOf(
        "scenePlaybackContractVersion",
        "receipt",
        "token",
        "supported",
        "reason",
        "session",
        "cueHash",
      ),
      "scene_protocol_playback_invalid",
    )
    SceneProtocolStop.requireCapability(map)
    // Receipt and session are wrapped as a version-1 read response to reuse the observation
    // parser, and then the account is attached.
    val observation = SceneProtocolModels.observation(mapOf(
      "sceneCreationReadContractVersion" to 1,
      "receipt" to map["receipt"],
      "session" to map["session"],
    ), null, r).copy(account = account)
    sceneRequire(observation.receipt == r.receipt, "scene_protocol_receipt_mismatch")
    val supported = map["supported"] as? Boolean ?: throw SceneProtocolException("scene_protocol_playback_invalid")
    // reason must be null when supported, and a 1 to 200 character string when not.
    val reasonValid = if (supported) {
      map["reason"] == null
    } else {
      map["reason"] is String && (map["reason"] as String).length in 1..200
    }
    sceneRequire(reasonValid, "scene_protocol_playback_invalid")
    val cueHash = map["cueHash"]?.let { SceneProtocolModels.hash(it) }
    // Settings are checked only for a supported review; each enabled feature needs its session
    // capability flag, or an upgrade-required error is thrown.
    if (supported) {
      val settings = SceneProtocolModels.map(observation.session["settings"])
      if (settings["rewriteMode"] == "realtime") {
        SceneProtocolContentModels.rewriteSettings(settings)
        sceneRequire(observation.session["sceneSpeechRewrite"] == true, "scene_rewrite_upgrade_required")
      }
      if (settings["replyAtBoundary"] == true) {
        SceneProtocolContentModels.replySettings(
          settings,
          observation.session["sceneReplyPolicy"]?.run(SceneProtocolModels::map),
        )
        sceneRequire(observation.session["sceneSpeechReplies"] == true, "scene_reply_upgrade_required")
      }
      if (SceneQuestionConfig.from(settings) != null) {
        sceneRequire(observation.session["sceneSpeechQuestions"] == true, "scene_question_upgrade_required")
      }
      val idle = SceneIdleConfig.from(settings)
      if (idle != null) {
        sceneRequire(observation.session["sceneIdleInteraction"] == true, "scene_idle_upgrade_required")
      }
      val interactions = SceneInteractionConfig.from(settings)
      if (interactions != null) {
        sceneRequire(observation.session["sceneSpeechInteractions"] == true, "scene_interaction_upgrade_required")
      }
      val currentRaw = observation.session["currentCue"]
      // With no current cue, the response must not carry a cueHash.
      if (currentRaw == null) {
        sceneRequire(cueHash == null, "scene_protocol_playback_invalid")
      } else {
        val current = SceneProtocolModels.map(currentRaw)
        SceneProtocolModels.id(current["id"])
        // && binds tighter than ||, so any one branch passes: a strong cue matching idle text
        // without generation, an enabled interaction kind, script, reply with replies enabled, or
        // report with a positive interval.
        val supportedCue = current["kind"] == "strong" &&
          idle != null &&
          current["text"] == idle.text &&
          "generation" !in current ||
          current["kind"] in (interactions?.enabled ?: emptySet<String>()) ||
          current["kind"] == "script" ||
          current["kind"] == "reply" &&
          observation.session["sceneSpeechReplies"] == true &&
          settings["replyAtBoundary"] == true ||
          current["kind"] == "report" &&
          SceneProtocolContentModels.reportSeconds(
            SceneProtocolModels.map(observation.session["settings"])["reportIntervalSeconds"],
          ) > 0
        // The cue also needs non-blank text and no audioPath.
        sceneRequire(
          supportedCue && (current["text"] as? String)?.isBlank() == false && "audioPath" !in current,
          "scene_protocol_playback_unsupported",
        )
        if (current["kind"] in SceneInteractionConfig.labels.keys) {
          // Interaction cues must name their source by eventId alone.
          val source = SceneProtocolModels.map(current["sceneInteraction"])
          sceneRequire(source.keys == setOf("eventId") && "generation" !in current, "scene_interaction_source_invalid")
          SceneProtocolModels.id(source["eventId"])
        }
        if (current["kind"] == "reply") {
          // Reply cues need exactly ai, eventId and a 1 to 1000 character question.
          val source = SceneProtocolModels.map(current["sceneReply"])
          val question = source["question"]
          sceneRequire(
            source.keys == setOf("ai", "eventId", "question") &&
              source["ai"] is Boolean &&
              question is String &&
              question.length in 1..1000 &&
              "generation" !in current,
            "scene_reply_source_invalid",
          )
          SceneProtocolModels.id(source["eventId"])
        }
        // A missing voiceId hashes as an empty string.
        val voiceId = current["voiceId"] ?: ""
        sceneRequire(voiceId is String, "scene_protocol_playback_invalid")
        val canonical = SceneProtocolCanonical.encode(mapOf(
          "sessionId" to observation.receipt.sessionId,
          "contentRevision" to observation.session["contentRevision"],
          "cueId" to current["id"],
          "kind" to current["kind"],
          "text" to current["text"],
          "voiceId" to voiceId,
          "audio" to null,
        ))
        // The recomputed cue hash must equal the server's; a null cueHash fails here.
        sceneRequire(
          cueHash == ServiceToolsModels.sha(canonical.toByteArray(Charsets.UTF_8)),
          "scene_protocol_cue_changed",
        )
      }
    }
    return SceneProtocolPlayback(
      account = account,
      record = r,
      observation = observation,
      token = SceneProtocolModels.hash(map["token"]),
      supported = supported,
      reason = map["reason"] as? String,
      cueHash = cueHash,
    )
  }

  fun requireAction(review: SceneProtocolPlayback, action: String) {
    // Only a supported review, an owner or operator role, and a non-ack action pass.
    sceneRequire(
      review.supported &&
        review.account.role in setOf("owner", "operator") &&
        action in actions,
      "scene_protocol_control_unsupported",
    )
    // start needs "ready", pause needs "running", and resume needs "paused".
    val expected = when (action) {
      "start" -> "ready"
      "pause" -> "running"
      else -> "paused"
    }
    sceneRequire(review.observation.session["status"] == expected, "scene_protocol_control_changed")
  }
}
