/*
 * Keeps one release checkpoint per deployment scope on disk and moves it forward only after a
 * release envelope verifies against the stored value. Each disk operation runs through locked: the
 * shared CheckpointContext checks the ticket, a per-scope lease is held, and the result comes back
 * through context.deliver. A commit in progress leaves .pending, .intent.tmp or .value.tmp files.
 * read and verifyAndCommit refuse to run while any of these remain, and recover is the call that
 * checks and clears them. Verification time comes from observedNow, which tracks a high-water mark
 * so the clock cannot appear to run backwards.
 */
package com.dorvinix.live.update

import java.io.IOException
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

class PersistentReleaseCheckpoint private constructor(
    private val disk: CheckpointDisk, policies: Map<String, ReleaseDeployment>,
    private val clock: () -> Long
) {
    /**
     * receiptOwner is compared by identity, so only receipts issued by this instance pass
     * ownsCurrentIntent.
     */
    private val context = CheckpointContext(policies); private val receiptOwner = Any()
    /**
     * Largest clock value handed out so far, shared across threads through compare-and-set in
     * observedNow.
     */
    private val clockHighWater = AtomicLong(0)
    fun select(name: String) = context.select(name)
    fun capture(): CheckpointTicket = context.capture(); fun cancel(ticket: CheckpointTicket): Unit = context.cancel(ticket); fun close() = context.close()
    /**
     * Returns false instead of throwing when the receipt came from another instance or its ticket
     * is no longer current.
     */
    fun ownsCurrentIntent(receipt: CommittedRelease): Boolean = receipt.owner === receiptOwner && runCatching { context.assertCurrent(receipt.ticket) }.isSuccess
    /**
     * Asks CheckpointLocks whether a close for this scope is still unsettled. retryClose is the
     * call that attempts it again.
     */
    fun hasUnsettledClose(ticket: CheckpointTicket): Boolean { context.assertCurrent(ticket); return CheckpointLocks.hasUnsettled(disk, ticket.deployment.scopeHash) }
    @Throws(InterruptedException::class)
    fun read(ticket: CheckpointTicket): ReleaseCheckpoint? = locked(ticket) { requireNoPending(ticket.deployment.scopeHash); readCheckpoint(ticket.deployment.scopeHash, it) }

    @Throws(InterruptedException::class)
    fun verifyAndCommit(ticket: CheckpointTicket, envelopeBytes: ByteArray): CommittedRelease {
        // Size is checked before the lock is taken. The copy keeps later changes by the caller out
        // of what is verified and written into the intent.
        if (envelopeBytes.isEmpty() || envelopeBytes.size > ReleaseLimits.ENVELOPE) bad("envelope_size")
        val stableEnvelope = envelopeBytes.copyOf()
        val release = locked(ticket) { lease ->
            val deployment = ticket.deployment; val scope = deployment.scopeHash
            requireNoPending(scope)
            // The time is read once and the base is fixed, so the verifier sees a single clock
            // value and a single stored checkpoint.
            val base = readCheckpoint(scope, lease); val verificationNow = observedNow(); val releaseVerifier = ReleaseVerifier.configured(deployment, { verificationNow }, { base })
            val value = releaseVerifier.verify(stableEnvelope)
            // Only a value produced by this verifier instance is accepted.
            if (!releaseVerifier.owns(value)) checkpointBad("unverified_release_handle")
            val target = value.proposedCheckpoint
            context.assertCurrent(ticket)
            // If the verified target equals the stored checkpoint, nothing is written and the
            // verified value is still returned.
            if (base != target) {
                // Intent is written and read back first, then the new value is published, then the intent is cleared.
                val intent = PendingRecord(scope, UUID.randomUUID().toString(), base, target, stableEnvelope)
                val temp = disk.path(scope, ".intent.tmp"); val pending = disk.path(scope, ".pending")
                val valueTemp = disk.path(scope, ".value.tmp"); val committed = disk.path(scope, ".json")
                // Each assertCurrent between a write and its move stops publishing once the ticket
                // is superseded. The leftover files then block reads until recover runs.
                lease.writeNew(temp, intent.encode()); context.assertCurrent(ticket); disk.atomicMove(temp, pending)
                if (!lease.read(pending, 64 * 1024).contentEquals(intent.encode())) checkpointBad("checkpoint_readback_mismatch")
                context.assertCurrent(ticket)
                val raw = encodeCheckpoint(target); lease.writeNew(valueTemp, raw); context.assertCurrent(ticket)
                // The lock identity is checked immediately before the move that replaces the
                // committed file.
                lease.assertLockIdentity(); disk.atomicMove(valueTemp, committed)
                if (!lease.read(committed, 2 * 1024).contentEquals(raw)) checkpointBad("checkpoint_readback_mismatch")
                // Deleting .pending last marks the commit complete. A crash before this point
                // leaves the intent for recover.
                context.assertCurrent(ticket); disk.delete(pending)
            }
            value
        }
        // The receipt is issued after the lease has been finished, and only through
        // context.deliver for this ticket.
        return context.deliver(ticket) { CommittedRelease.issue(release, receiptOwner, ticket) }
    }

    /**
     * Unlike the other operations, this runs without taking the scope lease.
     */
    fun retryClose(ticket: CheckpointTicket): Boolean { context.begin(ticket); val result = CheckpointLocks.retryClose(disk, ticket.deployment.scopeHash); return context.deliver(ticket) { result } }

    @Throws(InterruptedException::class)
    fun recover(ticket: CheckpointTicket): CheckpointRecovery = locked(ticket) { lease ->
        val scope = ticket.deployment.scopeHash
        val pending = disk.path(scope, ".pending"); val temp = disk.path(scope, ".intent.tmp"); val valueTemp = disk.path(scope, ".value.tmp")
        val committed = readCheckpoint(scope, lease)
        // .pending is preferred over .intent.tmp. Having both is ambiguous, and so is a .value.tmp
        // with no intent, because its target cannot be checked.
        val intentFile = when { disk.exists(pending) -> pending; disk.exists(temp) -> temp; else -> null }
        if (intentFile == null) return@locked if (disk.exists(valueTemp)) checkpointBad("checkpoint_recovery_ambiguous") else CheckpointRecovery.NOTHING_PENDING
        if (intentFile == pending && disk.exists(temp)) checkpointBad("checkpoint_recovery_ambiguous")
        val record = PendingRecord.decode(lease.read(intentFile, 64 * 1024))
        if (record.scope != scope || record.target.scopeHash != scope || record.base?.scopeHash.let { it != null && it != scope }) checkpointBad("checkpoint_scope_mismatch")
        // The stored checkpoint must be either the intent's base (new value never published) or
        // its target (published, intent not yet cleared).
        if (committed != record.base && committed != record.target) checkpointBad("checkpoint_recovery_ambiguous")
        // The clock may trail the target's checkedAt by up to 300. With checkedAt 5000, a reading
        // of 4600 is rejected because it is below 4700.
        if (observedNow() < record.target.checkedAt - 300) bad("clock_moved_backwards")
        // The envelope is verified again as of the target's own checkedAt, with the stored
        // checkpoint as base, and must reproduce the recorded target.
        val verified = ReleaseVerifier.configured(ticket.deployment, { record.target.checkedAt }, { committed }).verify(record.envelope)
        if (verified.proposedCheckpoint != record.target) checkpointBad("checkpoint_recovery_ambiguous")
        val regressionBase = record.base
        // Rejects a target that is older than its base in sequence, build or checkedAt.
        if (regressionBase != null && (record.target.sequence < regressionBase.sequence || record.target.build < regressionBase.build || record.target.checkedAt < regressionBase.checkedAt)) checkpointBad("checkpoint_recovery_ambiguous")
        if (disk.exists(valueTemp) && decodeCheckpoint(lease.read(valueTemp, 2 * 1024)) != record.target) checkpointBad("checkpoint_recovery_ambiguous")
        context.assertCurrent(ticket); lease.assertLockIdentity(); disk.delete(valueTemp); disk.delete(intentFile)
        // Either way, the scope is left with no pending files.
        if (committed == record.target) CheckpointRecovery.CONFIRMED_ALREADY_COMMITTED else CheckpointRecovery.DISCARDED_UNPUBLISHED
    }

    @Throws(InterruptedException::class)
    private fun <T> locked(ticket: CheckpointTicket, work: (CheckpointLocks.Lease) -> T): T { context.begin(ticket); val lease = try { CheckpointLocks.acquire(disk, ticket.deployment.scopeHash) { context.assertCurrent(ticket) } } catch (e: IOException) { checkpointBad("checkpoint_io_failed") }
        // On failure the lease is still finished or retained before the error propagates. Only
        // IOException is remapped.
        val result = try { work(lease) } catch (error: Throwable) { lease.finishOrRetain(); if (error is IOException) checkpointBad("checkpoint_io_failed"); throw error }
        lease.finishOrRetain(); return context.deliver(ticket) { result }
    }

    /**
     * Blocks normal reads and commits while any intermediate file from an unfinished commit exists
     * for the scope.
     */
    private fun requireNoPending(scope: String) { listOf(".pending", ".intent.tmp", ".value.tmp").forEach { if (disk.exists(disk.path(scope, it))) checkpointBad("checkpoint_recovery_required") } }
    // Clock reading that never falls below the high-water mark; a rewind of more than 300 is rejected.
    private fun observedNow(): Long { val candidate = integer(clock(), 1, ReleaseLimits.MAX_SAFE_INTEGER); while (true) { val previous = clockHighWater.get(); if (candidate < previous - 300) bad("clock_moved_backwards"); val next = maxOf(previous, candidate); if (clockHighWater.compareAndSet(previous, next)) return next } }
    /**
     * A missing file means no checkpoint yet. A stored value whose scopeHash differs from the
     * requested scope is rejected.
     */
    private fun readCheckpoint(scope: String, lease: CheckpointLocks.Lease): ReleaseCheckpoint? { val path = disk.path(scope, ".json"); if (!disk.exists(path)) return null; val value = decodeCheckpoint(lease.read(path, 2 * 1024)); if (value.scopeHash != scope) checkpointBad("checkpoint_scope_mismatch"); return value }

    companion object {
        /**
         * Reports update_not_configured through checkpointBad instead of building an instance.
         */
        fun fromShippedDeployment(): PersistentReleaseCheckpoint = checkpointBad("update_not_configured")
        /**
         * Disk faults and lock identity can be injected here; by default they are NoDiskFaults and
         * AndroidCheckpointIdentity.
         */
        @Throws(IOException::class)
        internal fun configured(root: Path, policies: Map<String, ReleaseDeployment>, clock: () -> Long, faults: DiskFaults = NoDiskFaults, identity: CheckpointIdentity = AndroidCheckpointIdentity): PersistentReleaseCheckpoint =
            PersistentReleaseCheckpoint(CheckpointDisk(root, faults, identity), policies, clock)
    }
}

/**
 * Wraps the checkpoint's canonical bytes with their digest under the keys checkpoint and sha256.
 */
fun encodeCheckpoint(cp: ReleaseCheckpoint): ByteArray { val value = cp.ownedBytes(); return StrictReleaseJson.canonical(mapOf("checkpoint" to StrictReleaseJson.parse(value), "sha256" to digest(value))) }
/**
 * The digest must match, and re-encoding the parsed map must reproduce the input byte for byte, so
 * non-canonical formatting counts as corrupt.
 */
fun decodeCheckpoint(raw: ByteArray): ReleaseCheckpoint { val map = StrictReleaseJson.objectFields(StrictReleaseJson.parse(raw, 2 * 1024), setOf("checkpoint", "sha256")); val value = StrictReleaseJson.canonical(map["checkpoint"]); if (hash(map["sha256"]) != digest(value) || !StrictReleaseJson.canonical(map).contentEquals(raw)) checkpointBad("checkpoint_corrupt"); return ReleaseCheckpoint.readOwnedBytes(value) }
