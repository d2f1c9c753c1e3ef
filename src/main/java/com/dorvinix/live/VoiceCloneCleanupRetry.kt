/*
 * Callback that lets an owner permit another cleanup attempt.
 */
package com.dorvinix.live

internal interface VoiceCloneCleanupRetry {
    fun allowCleanupRetry()
}
