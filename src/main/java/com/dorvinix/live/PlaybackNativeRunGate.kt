/*
 * Keeps one active run. accepts is true only for that same run object and identity, until begin or
 * invalidate replaces it.
 */
package com.dorvinix.live

internal class PlaybackNativeRunGate {
    private var active: PlaybackNativeRun? = null
    fun begin(identity: Any, controlEpoch: Long) =
        PlaybackNativeRun(identity, controlEpoch).also { active = it }

    fun accepts(run: PlaybackNativeRun, identity: Any) =
        active === run && run.nativeIdentity === identity

    fun invalidate() { active = null }
}
