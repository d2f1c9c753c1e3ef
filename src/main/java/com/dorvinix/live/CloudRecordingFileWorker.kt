/*
 * Streams 16-bit PCM chunks through one daemon writer thread into a reserved WAV file, with
 * CloudRecordingPolicy gating each phase and counting frames. open must run first: it reserves the
 * entry and writes a zero-frame header. appendPCM queues private copies, bounded by count and
 * bytes. The first call to finishAfterCaptureClosed or cancel runs finishLocal once; it either
 * removes the file or rewrites the header, validates the file, and hands it to the draft store or
 * reads it into memory. The shared result future is completed only in settle, which the ticket
 * triggers, and the Cleanup registered on the ticket removes any leftover file or draft.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Coordinates [CloudRecordingPolicy] with WAV file I/O and an optional draft
 * handoff. PCM chunks are copied into a bounded write queue.
 */
class CloudRecordingFileWorker(
    val ticket: VoiceCloneImportTicket,
    private val storage: CloudRecordingStorage,
    val sampleRate: Int = 24_000,
    private val openHandle: (CloudRecordingStorage.Entry) -> CloudRecordingStorage.Handle = storage::open,
    private val removeFile: (CloudRecordingStorage.Entry) -> Unit = storage::remove,
    private val draftStore: VoiceCloneFiles? = null
) {
    val policy = CloudRecordingPolicy(ticket, sampleRate)
    /** Known local storage failure from the last failed open, else null. */
    @Volatile var localFailure: String? = null
        private set
    /**
     * Open, writes and finish all run on this one thread, so its tasks never modify entry, handle
     * or candidate at the same time; it is shut down after the finish task.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "kirin-cloud-record-write").apply { isDaemon = true }
    }
    /**
     * Guards the queue counters and the Cleanup body.
     */
    private val lock = Any()
    private val finishing = AtomicBoolean(false)
    /**
     * Released when the finish task ends, or when init fails; Cleanup waits on it.
     */
    private val ended = CountDownLatch(1)
    private val result = CompletableFuture<CloudRecordedSample>()
    /**
     * Set whenever a removal or close fails; it blocks Cleanup until allowCleanupRetry clears it.
     */
    @Volatile private var cleanupFailed = false
    private var entry: CloudRecordingStorage.Entry? = null
    private var handle: CloudRecordingStorage.Handle? = null
    private var adopted: VoiceCloneDraft? = null
    /**
     * Produced by finishLocal and consumed once by settle.
     */
    private var candidate: CloudRecordedSample? = null
    private var queuedChunks = 0
    private var queuedBytes = 0
    private inner class Cleanup : Closeable, VoiceCloneCleanupRetry {
        override fun allowCleanupRetry() { cleanupFailed = false }
        override fun close() {
            // If the writer thread has not ended within 2 seconds, cleanup is marked failed so
            // that a later retry is needed.
            if (!ended.await(2, TimeUnit.SECONDS)) {
                cleanupFailed = true
                throw IOException("writer_still_running")
            }
            synchronized(lock) {
                if (cleanupFailed) throw IOException("explicit_cleanup_required")
                try {
                    entry?.let { storage.close(it); handle = null; removeFile(it); entry = null }
                    // The adopted draft is kept only when a candidate exists and the ticket is
                    // still current.
                    if (candidate == null || !ticket.isCurrent()) adopted?.let {
                        draftStore?.discard(it); adopted = null
                    }
                } catch (error: Exception) {
                    cleanupFailed = true
                    throw error
                }
            }
        }
    }
    private val cleanup = Cleanup()
    init {
        // If registration fails, the latch, executor and ticket are all released before
        // rethrowing, so nothing waits on a worker that never started.
        try { ticket.register(cleanup) } catch (error: Exception) {
            ended.countDown(); executor.shutdown(); ticket.finish(); throw error
        }
        // settle runs asynchronously on the common pool, not on the thread that settles the
        // ticket.
        ticket.onSettled { CompletableFuture.runAsync { settle() } }
    }

    fun open(): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        executor.execute {
            try {
                ticket.check()
                entry = storage.reserve(sampleRate)
                // The handle is also stored on the entry.
                val opened = openHandle(requireNotNull(entry)).also { entry?.handle = it }
                // The header is written with 0 frames so that the 44 header bytes are reserved
                // before any PCM arrives.
                handle = opened; ticket.check(); opened.write(CloudRecordingStorage.wavHeader(sampleRate, 0), 0)
                ticket.check()
                check(policy.permission(ticket, true) && policy.started(ticket))
                future.complete(Unit)
            } catch (error: Throwable) {
                // Only these three messages are exposed as localFailure; any other failure leaves
                // it null, and every failure cancels with start_failed.
                localFailure = error.message?.takeIf {
                    it in setOf("cleanup_required", "storage_full", "unknown_managed_entry")
                }
                future.completeExceptionally(error); cancel("start_failed")
            }
        }
        return future
    }

    /** Copies one 16-bit PCM chunk into the write queue; callers keep their original arrays. */
    fun appendPCM(pcm: ByteArray): CompletableFuture<Int> {
        // For example, a 4096-byte chunk is 2048 frames; odd, empty or over-8192-byte chunks are
        // rejected.
        require(pcm.isNotEmpty() && pcm.size % Short.SIZE_BYTES == 0 && pcm.size <= 8192)
        val queued = synchronized(lock) {
            // The return inside synchronized leaves appendPCM itself, since synchronized is
            // inline.
            if (finishing.get() || !ticket.isCurrent() || policy.snapshot().phase != "recording") {
                return CompletableFuture<Int>().apply {
                    completeExceptionally(IOException("stopped"))
                }
            }
            // At most 4 chunks and 32768 bytes are in flight; for example, four 8192-byte chunks
            // fit exactly. Overflow cancels the whole recording instead of dropping the chunk.
            if (queuedChunks < 4 && queuedBytes + pcm.size <= 32768) {
                queuedChunks += 1
                queuedBytes += pcm.size
                true
            } else {
                cancel("queue_full")
                false
            }
        }
        if (!queued) {
            return CompletableFuture<Int>().apply {
                completeExceptionally(IOException("queue_full"))
            }
        }
        // The copy is taken outside the lock and zeroed after it is written.
        val chunk = pcm.copyOf()
        val future = CompletableFuture<Int>()
        executor.execute {
            try {
                // beginWrite may allow fewer bytes than the chunk holds; null means nothing was
                // written, and the future resolves to 0 frames.
                ticket.check(); val begin = policy.beginWrite(ticket, chunk.size / 2)
                if (begin == null) future.complete(0) else {
                    try {
                        // Frame data follows the 44-byte WAV header.
                        val offset = policy.snapshot().frames * 2L + 44L
                        // The chunk is truncated to begin.bytes when the policy allowed only part
                        // of it.
                        handle!!.write(if (begin.bytes == chunk.size) chunk else chunk.copyOf(begin.bytes), offset)
                        policy.commitWrite(ticket, begin, begin.bytes); future.complete(begin.frames)
                    } catch (error: Throwable) {
                        // A failed write is committed with 0 bytes before the recording is
                        // cancelled.
                        policy.commitWrite(ticket, begin, 0, false); future.completeExceptionally(error)
                        cancel("disk_failure")
                    }
                }
            } catch (error: Throwable) {
                future.completeExceptionally(error)
            } finally {
                // Counters are released even when the write fails, so the queue never stays full.
                synchronized(lock) { queuedChunks -= 1; queuedBytes -= chunk.size }
                chunk.fill(0)
            }
        }
        return future
    }

    fun finishAfterCaptureClosed(): CompletableFuture<CloudRecordedSample> { requestFinish(false); return result }

    fun cancel(reason: String = "user_cancel"): CompletableFuture<CloudRecordedSample> {
        // cancel skips policy.stop because requestFinish is given discard = true.
        policy.cancel(ticket, reason); ticket.cancel(); requestFinish(true); return result
    }

    private fun requestFinish(discard: Boolean) {
        // Only the first finish or cancel schedules work; later calls return the same result.
        if (!finishing.compareAndSet(false, true)) return
        if (!discard) policy.stop(ticket)
        executor.execute {
            try { finishLocal() } finally { ended.countDown(); ticket.finish(); executor.shutdown() }
        }
    }

    private fun finishLocal() {
        try {
            policy.captureStopped(ticket); val close = policy.beginClose(ticket)
            // The file is dropped when there is no close plan, finalizing is not wanted, or the
            // ticket is stale.
            if (close == null || !close.finalizeWav || !ticket.isCurrent()) {
                entry?.let {
                    try { storage.close(it); handle = null; removeFile(it); entry = null }
                    catch (error: Throwable) { cleanupFailed = true; throw error }
                }
                policy.writerClosed(ticket, true); policy.fileRemoved(ticket, true)
            } else {
                val current = entry ?: error("file_missing")
                val channel = handle ?: error("writer_missing")
                // The header is rewritten with the final frame count and synced before the storage
                // close.
                channel.write(CloudRecordingStorage.wavHeader(sampleRate, close.frames), 0)
                channel.sync()
                try { storage.close(current); handle = null; policy.writerClosed(ticket, true) }
                catch (error: Throwable) { cleanupFailed = true; policy.writerClosed(ticket, false); throw error }
                ticket.check()
                val sample = CloudRecordingStorage.inspectFile(current.path, ticket)
                check(policy.validate(ticket, sample.sampleRate, sample.frames.toInt(), sample.byteLength.toInt()))
                // With a draft store, the file is adopted first and the local copy removed
                // afterwards; adopted is kept so that Cleanup or settle can discard it.
                candidate = if (draftStore != null) {
                    val adopting = draftStore.adoptRecording(ticket, current.path, sample)
                    adopted = adopting
                    ticket.check()
                    try { removeFile(current); entry = null; policy.fileRemoved(ticket, true) }
                    catch (error: Throwable) { cleanupFailed = true; policy.fileRemoved(ticket, false); throw error }
                    ticket.check()
                    CloudRecordedSample(null, sample, adopting)
                } else {
                    val input = FileInputStream(current.path)
                    ticket.register(input)
                    val bytes = try {
                        val buffer = ByteArrayOutputStream()
                        val block = ByteArray(8192)
                        // Reads at most one byte past the expected length to detect oversized files.
                        while (true) {
                            ticket.check()
                            // Each read asks for at most the remaining bytes plus one. With
                            // byteLength 20044 and 16384 bytes buffered, it asks for 3661; once
                            // the buffer is full it asks for 1 byte and expects end of stream.
                            val read = input.read(block, 0, minOf(8192, (sample.byteLength - buffer.size() + 1L).toInt()))
                            ticket.check()
                            if (read < 0) break
                            // A zero-length read counts as a failure.
                            check(read > 0)
                            buffer.write(block, 0, read)
                            check(buffer.size() <= sample.byteLength)
                        }
                        buffer.toByteArray()
                    } finally {
                        ticket.closeResource(input)
                    }
                    // The bytes in memory must match both the expected length and the inspected
                    // format.
                    check(bytes.size.toLong() == sample.byteLength &&
                        VoiceClonePolicy.inspect(bytes) == sample)
                    ticket.check(); try { removeFile(current); entry = null; policy.fileRemoved(ticket, true) }
                    catch (error: Throwable) { bytes.fill(0); cleanupFailed = true; policy.fileRemoved(ticket, false); throw error }
                    ticket.check(); CloudRecordedSample(bytes, sample)
                }
            }
        } catch (error: Throwable) {
            // Every failure is absorbed here: the candidate is dropped and the policy records
            // disk_failure, which settle later reports.
            candidate = null; policy.cancel(ticket, "disk_failure")
        }
    }

    private fun settle() {
        // The candidate is taken once, so a repeated settle finds null.
        val sample = candidate; candidate = null
        // Publishing requires a current ticket, a policy that allows it, and a sample; otherwise
        // the WAV bytes are zeroed, the draft is discarded ignoring errors, and the future fails
        // with the policy reason.
        if (ticket.isCurrent() && policy.snapshot().canPublish && sample != null) result.complete(sample)
        else {
            sample?.wav?.fill(0)
            sample?.draft?.let { draft ->
                runCatching { draftStore?.discard(draft) }
            }
            result.completeExceptionally(IOException(policy.snapshot().reason ?: "cancelled"))
        }
    }

    fun completion(): CompletableFuture<CloudRecordedSample> = result
    /**
     * Read under the lock so that it matches the writer's decrements.
     */
    fun queuedByteCount(): Int = synchronized(lock) { queuedBytes }
}
