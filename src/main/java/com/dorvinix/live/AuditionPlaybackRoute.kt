/*
 * Detects playback route changes against the first non-empty observed device set, which becomes a
 * fixed baseline. Later samples are compared to that baseline, not to the previous sample.
 */
package com.dorvinix.live

class AuditionPlaybackRoute {
  private var closed = false
  private var baseline: Set<PlaybackRouteDevice>? = null

  fun changed(sample: PlaybackOutputSnapshot): Boolean {
    if (closed) return false
    // An unknown route counts as a change only once a baseline exists.
    if (sample.routeState == PlaybackRouteState.UNKNOWN) return baseline != null
    if (sample.routeState != PlaybackRouteState.OBSERVED || sample.devices.isEmpty()) return false
    val observed = sample.devices.toSet()
    val previous = baseline
    if (previous == null) {
      baseline = observed
      return false
    }
    return previous != observed
  }

  fun close() {
    closed = true
    baseline = null
  }
}
