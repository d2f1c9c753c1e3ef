/*
 * Serializes work on one checkpoint scope under a disk root, first with a fair one-permit
 * semaphore per root/scope key inside this process and then with a file lock on the scope's .lock
 * file. acquire waits for both until a five-second deadline and returns a Lease. Callers use the
 * Lease to create new files and read size-limited ones, and each of these calls rechecks the lock
 * file's identity first. finishOrRetain closes the open channels newest first, releases the file
 * lock, closes the lock channel and only then frees the permit. If any of those steps fails, the
 * lease is kept in its Entry as unsettled, new acquires for that key fail with
 * checkpoint_close_pending, and retryClose must finish it.
 */
package com.dorvinix.live.update

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

object CheckpointLocks {
    /**
     * Holds one Entry per "root/scope" string, created on first use and never removed, so every
     * lease for the same key shares its permit and state.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    class Entry {
        val permit = Semaphore(1, true)
        // Set while retryClose runs a retry, and read or written only under the Entry's monitor,
        // so two retries never overlap.
        var cleaning = false
        // Non-null while a lease has failed to finish; volatile because acquire and hasUnsettled
        // read it without taking the monitor.
        @Volatile
        var unsettled: Lease? = null
    }

    private fun entry(disk: CheckpointDisk, scope: String): Entry =
        entries.computeIfAbsent("${disk.root}/$scope") { Entry() }

    fun acquire(disk: CheckpointDisk, scope: String, current: () -> Unit): Lease {
        val entry = entry(disk, scope)
        // Each round waits up to 25 ms for the permit, so the 5-second deadline allows about 200
        // rounds; current runs first in each round, so a throwing check ends the wait.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (true) {
            current()
            disk.assertRoot()
            if (entry.unsettled != null) checkpointBad("checkpoint_close_pending")
            if (entry.permit.tryAcquire(25, TimeUnit.MILLISECONDS)) break
            if (System.nanoTime() >= deadline) checkpointBad("checkpoint_busy")
        }
        val lease = try {
            Lease(disk, scope, entry)
        } catch (t: Throwable) {
            // No lease exists yet that could be finished, so the permit is returned directly.
            entry.permit.release()
            throw t
        }
        try {
            current()
            lease.lock(current)
            return lease
        } catch (t: Throwable) {
            // Frees the permit and whatever lock state was opened; if that cleanup itself fails,
            // its checkpoint_close_pending error propagates in place of t.
            lease.finishOrRetain(retry = false)
            throw t
        }
    }

    fun retryClose(disk: CheckpointDisk, scope: String): Boolean {
        val entry = entry(disk, scope)
        // The cleaning check, the read of unsettled and the setting of cleaning happen under one
        // monitor, so a second caller gets checkpoint_cleanup_busy instead of retrying the same
        // lease.
        val lease = synchronized(entry) {
            if (entry.cleaning) checkpointBad("checkpoint_cleanup_busy")
            val waiting = entry.unsettled ?: return false
            entry.cleaning = true
            waiting
        }
        // The retry runs outside the monitor, and cleaning is cleared even when it fails; a
        // failure propagates, so a true result means the lease settled.
        try {
            lease.finishOrRetain(retry = true)
        } finally {
            synchronized(entry) { entry.cleaning = false }
        }
        return true
    }

    fun hasUnsettled(disk: CheckpointDisk, scope: String): Boolean = entry(disk, scope).unsettled != null

    class Lease internal constructor(
        private val disk: CheckpointDisk,
        private val scope: String,
        private val entry: Entry
    ) {
        private class Resource(
            val path: Path,
            val channel: FileChannel,
            val closeStep: DiskStep,
            var failed: Boolean = false
        )

        private val resources = mutableListOf<Resource>()
        private val lockPath: Path = disk.path(scope, ".lock")
        private var channel: FileChannel? = null
        private var fileLock: FileLock? = null
        /**
         * Identity of the lock file as lock saw it after opening; while this is null,
         * assertLockIdentity only checks the root.
         */
        private var lockKey: Any? = null
        private var settled = false
        /**
         * Set when releasing or closing the lock fails, so only a retry call attempts that step
         * again.
         */
        private var lockCloseFailed = false
        private var lockReleaseFailed = false

        fun lock(current: () -> Unit) {
            // When the identity before opening is null, the comparison below is skipped; otherwise
            // the file seen after opening must be the one seen before.
            val expected = disk.identity(lockPath)
            channel = FileChannel.open(
                lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
            )
            val opened = disk.identity(lockPath) ?: checkpointBad("checkpoint_file_changed")
            if (expected != null && expected != opened) checkpointBad("checkpoint_file_changed")
            lockKey = opened
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            while (true) {
                current()
                assertLockIdentity()
                fileLock = try {
                    // tryLock returns null when another process holds the lock, and an overlapping
                    // lock inside this JVM is treated the same way; both cases sleep 25 ms and try
                    // again until 5 seconds pass.
                    channel!!.tryLock()
                } catch (_: OverlappingFileLockException) {
                    null
                }
                if (fileLock != null) break
                if (System.nanoTime() >= deadline) checkpointBad("checkpoint_busy")
                Thread.sleep(25)
            }
        }

        fun assertLockIdentity() {
            disk.assertRoot()
            if (lockKey != null && disk.identity(lockPath) != lockKey) {
                checkpointBad("checkpoint_file_changed")
            }
        }

        fun writeNew(path: Path, bytes: ByteArray) {
            assertLockIdentity()
            // CREATE_NEW would also fail on an existing file, but this check reports the case as
            // checkpoint_recovery_required first.
            if (disk.exists(path)) checkpointBad("checkpoint_recovery_required")
            val channel = FileChannel.open(
                path,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
            )
            val resource = Resource(path, channel, DiskStep.CLOSE_OUTPUT)
            // The channel is registered before any writing, so if a write, force or fault hook
            // throws, finishOrRetain still closes it.
            resources += resource
            val identity = disk.identity(path)
            disk.faults.before(DiskStep.WRITE, path)
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) channel.write(buffer)
            disk.faults.before(DiskStep.FORCE, path)
            channel.force(true)
            closeResource(resource)
            // The identity taken right after creation must still match after close; this catches a
            // file replaced during the write.
            if (disk.identity(path) != identity) checkpointBad("checkpoint_file_changed")
        }

        fun read(path: Path, max: Int): ByteArray {
            assertLockIdentity()
            val before = disk.identity(path) ?: checkpointBad("checkpoint_file_missing")
            val channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
            val resource = Resource(path, channel, DiskStep.CLOSE_INPUT)
            resources += resource
            try {
                disk.faults.before(DiskStep.READ, path)
                if (disk.identity(path) != before) checkpointBad("checkpoint_file_changed")
                // One byte over the limit tells an oversized record apart from one of exactly max bytes.
                val buffer = ByteBuffer.allocate(max + 1)
                // Reads until the buffer is full or read returns -1 at end of file.
                while (buffer.hasRemaining() && channel.read(buffer) >= 0) Unit
                // With max 4, a 5-byte file fills the buffer to position 5 and is rejected, while
                // a 4-byte file stops at end of file with position 4 and is returned.
                if (buffer.position() > max) checkpointBad("checkpoint_record_too_large")
                if (disk.identity(path) != before) checkpointBad("checkpoint_file_changed")
                buffer.flip()
                return ByteArray(buffer.remaining()).also(buffer::get)
            } finally {
                closeResource(resource)
            }
        }

        private fun closeResource(resource: Resource, retry: Boolean = false) {
            // A channel whose close already failed is closed again only on a retry; otherwise the
            // call fails with checkpoint_close_pending.
            if (resource.failed && !retry) checkpointBad("checkpoint_close_pending")
            try {
                disk.faults.before(resource.closeStep, resource.path)
                resource.channel.close()
                // A channel is removed from the list only after a successful close, so a failed
                // one stays listed for the next finish attempt.
                resources.remove(resource)
            } catch (t: Throwable) {
                resource.failed = true
                throw t
            }
        }

        // On any failed close step the lease stays registered as unsettled so retryClose can finish it.
        @Synchronized
        fun finishOrRetain(retry: Boolean = false) {
            // This check keeps the permit from being released twice.
            if (settled) return
            try {
                // The list is copied first because closeResource removes items from resources
                // during this loop; it is reversed so the newest channel closes first.
                resources.toList().asReversed().forEach { closeResource(it, retry) }
                fileLock?.let { held ->
                    if (lockReleaseFailed && !retry) checkpointBad("checkpoint_close_pending")
                    try {
                        disk.faults.before(DiskStep.RELEASE_LOCK, lockPath)
                        held.release()
                        fileLock = null
                    } catch (t: Throwable) {
                        lockReleaseFailed = true
                        throw t
                    }
                }
                channel?.let { held ->
                    if (lockCloseFailed && !retry) checkpointBad("checkpoint_close_pending")
                    try {
                        disk.faults.before(DiskStep.CLOSE_LOCK, lockPath)
                        held.close()
                        channel = null
                    } catch (t: Throwable) {
                        lockCloseFailed = true
                        throw t
                    }
                }
                // These run only after every close and release has succeeded, so the permit is
                // freed once per lease.
                settled = true
                entry.unsettled = null
                entry.permit.release()
            } catch (t: Throwable) {
                // On any failure the permit stays held and this lease is registered, so acquire
                // fails for this key until retryClose settles it.
                entry.unsettled = this
                checkpointBad("checkpoint_close_pending")
            }
        }
    }
}
