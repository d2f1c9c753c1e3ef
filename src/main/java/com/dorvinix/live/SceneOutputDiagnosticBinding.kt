/*
 * Gates output samples to the run this binding was created for.
 */
package com.dorvinix.live

internal class SceneOutputDiagnosticBinding(val runId: String) {
    private var invalidated = false

    fun sample(
        currentRunId: String?,
        sessionStable: Boolean,
        snapshot: () -> PlaybackOutputSnapshot,
    ): PlaybackOutputSnapshot {
        if (invalidated || !sessionStable || currentRunId != runId) {
            // The failure latches: after any failed check, every later call returns
            // CONTEXT_CHANGED without calling snapshot, even if the run becomes current again.
            invalidated = true
            return PlaybackOutputSnapshot(PlaybackRouteState.CONTEXT_CHANGED)
        }
        return snapshot()
    }
}
