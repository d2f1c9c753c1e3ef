/*
 * Pairs a native identity with a control epoch for PlaybackNativeRunGate checks.
 */
package com.dorvinix.live

internal class PlaybackNativeRun(
    val nativeIdentity: Any,
    val controlEpoch: Long
)
