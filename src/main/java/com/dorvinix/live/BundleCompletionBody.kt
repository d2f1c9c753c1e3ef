/*
 * Request payload that reports a cue's completion, with its evidence and its binding and control
 * epochs.
 */
package com.dorvinix.live

data class BundleCompletionBody(
    val cueId: String,
    val evidence: String,
    val bundleBindingEpoch: String,
    val bundleControlEpoch: Long,
)
