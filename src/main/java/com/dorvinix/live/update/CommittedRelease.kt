/*
 * Pairs a verified release with its proposed checkpoint, an owner and a ticket; the private
 * constructor is reached through issue, which takes the checkpoint from the release.
 */
package com.dorvinix.live.update

class CommittedRelease private constructor(
    val release: VerifiedRelease,
    val checkpoint: ReleaseCheckpoint,
    internal val owner: Any,
    internal val ticket: CheckpointTicket
) {
    companion object {
        fun issue(
            release: VerifiedRelease,
            owner: Any,
            ticket: CheckpointTicket
        ): CommittedRelease =
            CommittedRelease(release, release.proposedCheckpoint, owner, ticket)
    }
}
