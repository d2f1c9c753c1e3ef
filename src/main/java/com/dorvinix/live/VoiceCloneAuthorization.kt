/*
 * Confirms that a private voice is still authorized before and after work runs on it, and turns
 * lookup failures into VoiceCloneAuthorizationException.
 */
package com.dorvinix.live

object VoiceCloneAuthorization {
    @Throws(VoiceCloneAuthorizationException::class)
    fun <T> lookup(block: () -> T): T =
        try {
            // Any Exception thrown here, checked or not, is rethrown wrapped with it as the cause;
            // Errors are not caught.
            block()
        } catch (cause: Exception) {
            throw VoiceCloneAuthorizationException(cause)
        }

    fun check(
        voiceId: String,
        expected: Long? = null,
        read: (String) -> CloneResource,
    ): Long? {
        // A voice with no alias resource skips the check and yields null.
        val resourceId = VoiceCloneModels.aliasResource(voiceId) ?: return null
        val current = read(resourceId)
        // When the policy refuses, require throws IllegalArgumentException with this message, and
        // no revision is returned.
        require(VoiceClonePlaybackPolicy.permits(current, voiceId, expected)) {
            "私人音色当前授权已撤销、变化或无法确认。"
        }
        return current.revision
    }

    fun <T> around(
        voiceId: String,
        read: (String) -> CloneResource,
        operation: () -> T,
    ): VoiceCloneAuthorized<T> {
        // The first check passes no expected revision. The second passes the one found here, so a
        // revision change while operation runs makes the second check fail.
        val revision = check(voiceId, read = read)
        val value = operation()
        check(voiceId, revision, read)
        return VoiceCloneAuthorized(value, voiceId, revision)
    }
}
