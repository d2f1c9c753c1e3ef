/*
 * Decides whether a clone resource may be played for a voice id, and returns the cached first
 * synthesis from a completed activation.
 */
package com.dorvinix.live

object VoiceClonePlaybackPolicy {
    /**
     * The voice id must equal both the resource's own voice id and the clone prefix plus the
     * resource id; a null expected revision skips the revision match.
     */
    fun permits(resource: CloneResource, voiceId: String, expectedRevision: Long? = null) =
        resource.available && resource.state == "active" && resource.voiceId == voiceId &&
            voiceId == "kirin-clone:${resource.id}" && (expectedRevision == null || resource.revision == expectedRevision)

    fun activationAudio(operation: CloneOperation, resource: CloneResource): CloneAudio {
        require(operation.kind == "activate" && operation.status == "completed" && operation.resourceId == resource.id &&
            permits(resource, "kirin-clone:${resource.id}")) { "音色授权或首次合成结果不可用，请重新核对原操作。" }
        // Throws when no cached audio is present instead of producing new audio.
        return operation.audio ?: throw IllegalArgumentException("首次合成缓存已过期；不会自动重新合成。")
    }
}
