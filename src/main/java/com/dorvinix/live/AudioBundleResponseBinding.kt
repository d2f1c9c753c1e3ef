package com.dorvinix.live

object AudioBundleResponseBinding {
  fun session(target: String, s: BundleSnapshot): BundleSnapshot {
    require(s.sessionId == target)
    return s
  }

  fun plan(body: Map<String, Any?>, r: BundleResource) {
    // Revisions are read through Number so a JSON integer decoded as either Int or Long still
    // matches. A missing or non-numeric field becomes null and fails the check.
    require(body["requestId"] == r.planRequestId && body["scriptId"] == r.scriptId && (body["scriptRevision"] as? Number)?.toLong() == r.scriptRevision && (body["productRevision"] as? Number)?.toLong() == r.productRevision)
    val voices = body["voices"] as? List<*> ?: error("voices_missing")
    require(voices.size == r.voices.size)
    // Voices are paired by position, so the response must list them in the plan's order. The rate
    // must equal the planned Double exactly.
    voices.zip(r.voices).forEach { (a, e) -> val v = a as? Map<String, Any?> ?: error("voice_invalid"); require(v["voiceId"] == e.voiceId && (v["rate"] as? Number)?.toDouble() == e.rate) }
  }

  fun binding(body: Map<String, Any?>, b: BundleBinding) { require(body["bundleId"] == b.bundleId && (body["expectedContentRevision"] as? Number)?.toLong() == b.contentRevision) }
  fun deletion(requestId: String, resourceId: String, d: BundleDeletion) { require(d.requestId == requestId && d.resourceId == resourceId) }
  /**
   * Only a "prepare" operation passes as a cancellation; other kinds fail even when the ids match.
   */
  fun cancellation(requestId: String, resourceId: String, o: BundleOperation) { require(o.kind == "prepare" && o.requestId == requestId && o.resourceId == resourceId) }
}
