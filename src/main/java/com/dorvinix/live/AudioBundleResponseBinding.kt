/*
 * Checks that server replies for bundle operations echo the identifiers and revisions of the
 * request that produced them. Each function throws IllegalArgumentException through require on any
 * mismatch and otherwise returns nothing, except session, which hands back the accepted snapshot.
 */
package com.dorvinix.live

object AudioBundleResponseBinding {
  fun session(target: String, snapshot: BundleSnapshot): BundleSnapshot {
    require(snapshot.sessionId == target)
    return snapshot
  }

  fun plan(body: Map<String, Any?>, resource: BundleResource) {
    // Revisions are compared after conversion to Long, so an Int 3 in the body matches a resource
    // revision of 3L. A missing or non-numeric field becomes null and fails the check.
    require(body["requestId"] == resource.planRequestId && body["scriptId"] == resource.scriptId && (body["scriptRevision"] as? Number)?.toLong() == resource.scriptRevision && (body["productRevision"] as? Number)?.toLong() == resource.productRevision)
    val voices = body["voices"] as? List<*> ?: error("voices_missing")
    require(voices.size == resource.voices.size)
    // Sent and returned voices are paired by position, so the same voices in a different order are
    // rejected.
    voices.zip(resource.voices).forEach { (sent, returned) -> val voice = sent as? Map<String, Any?> ?: error("voice_invalid"); require(voice["voiceId"] == returned.voiceId && (voice["rate"] as? Number)?.toDouble() == returned.rate) }
  }

  fun binding(body: Map<String, Any?>, binding: BundleBinding) { require(body["bundleId"] == binding.bundleId && (body["expectedContentRevision"] as? Number)?.toLong() == binding.contentRevision) }
  fun deletion(requestId: String, resourceId: String, deletion: BundleDeletion) { require(deletion.requestId == requestId && deletion.resourceId == resourceId) }
  fun cancellation(requestId: String, resourceId: String, operation: BundleOperation) { require(operation.kind == "prepare" && operation.requestId == requestId && operation.resourceId == resourceId) }
}
