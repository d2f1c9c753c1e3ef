/*
 * Carries a policy verdict: a kind, an optional reason and an optional proposal.
 */
package com.dorvinix.live

internal data class PlaybackWatchDecision(val kind: String, val reason: String? = null, val proposal: PlaybackWatchProposal? = null)
