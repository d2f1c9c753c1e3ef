package com.dorvinix.live

/**
 * Fixed message; the underlying failure is kept only as the cause.
 */
class VoiceCloneAuthorizationException(
    cause: Exception,
) : Exception("私人音色当前授权无法确认。", cause)
