/*
 * Captures 16-bit mono PCM from a source on a single daemon thread and streams it to the sink as
 * little-endian bytes, calling ticket.check between setup steps so that any throw cancels the
 * sink. start registers a cleanup hook with the ticket. The capture thread then opens the sink,
 * creates and starts the source, and reads until a stop or cancel, a ticket that is no longer
 * current, or a sink that leaves the "recording" phase. A shared timer thread watches for stalled
 * progress, and after stop it watches for a thread that has not settled within stopTimeoutMs. On
 * exit, a clean and current run closes the native resource through the ticket and finishes the
 * sink; any other run cancels the sink with the recorded reason.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class CloudRecordingCapture(
    private val ticket: VoiceCloneImportTicket,
    private val sink: CloudRecordingFileWorker,
    private val createSource: (((String) -> Unit) -> CloudPcmSource),
    private val monotonicNanos: () -> Long = System::nanoTime,
    private val progress: (CloudRecordingPolicy.Snapshot) -> Unit = {},
    private val stopTimeoutMs: Long = 2_000L
) {
    init {
        // Accepts 100 to 30000 ms inclusive.
        require(100L <= stopTimeoutMs && stopTimeoutMs < 30_001L)
    }

    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "kirin-cloud-record-capture").apply { isDaemon = true }
    }
    // Set by stop, cancel and nativeCleanup, and ends the read loop.
    private val stopping = AtomicBoolean()
    private val started = AtomicBoolean()
    // Released once the capture thread ends, or by start or cancel when no thread will run.
    private val exited = CountDownLatch(1)
    // Set once the exit path has decided how the native resource ends, so the stop timeout stays
    // silent.
    private val nativeSettled = AtomicBoolean()
    @Volatile private var cancelledReason: String? = null
    @Volatile private var source: CloudPcmSource? = null
    @Volatile private var stopTimedOut = false
    @Volatile private var stopWatch: ScheduledFuture<*>? = null
    @Volatile private var watch: ScheduledFuture<*>? = null

    // Registered with the ticket; waits for the capture thread to exit before releasing the source.
    private val nativeCleanup = object : Closeable, VoiceCloneCleanupRetry {
        // Latches after a timeout or a close error, so later close calls throw until
        // allowCleanupRetry clears it.
        private var failed = false
        @Synchronized override fun allowCleanupRetry() { failed = false }
        @Synchronized override fun close() {
            if (failed) throw IOException("explicit_capture_cleanup_required")
            stopping.set(true)
            // The source is closed only after the read loop has exited, or the call fails after 2
            // seconds.
            if (!exited.await(2, TimeUnit.SECONDS)) {
                failed = true
                throw IOException("capture_still_running")
            }
            try {
                source?.close()
                source = null
            } catch (e: Exception) {
                failed = true
                throw e
            }
        }
    }

    fun start() {
        // A second call throws IllegalStateException.
        check(started.compareAndSet(false, true))
        try {
            ticket.register(nativeCleanup)
        } catch (e: Exception) {
            // No thread will start, so the latch is released here to keep cleanup from waiting on
            // it.
            exited.countDown()
            sink.cancel("start_failed")
            executor.shutdown()
            throw e
        }
        executor.execute {
            try {
                sink.open().get()
                ticket.check()
                // A stop that arrives while the sink is opening ends the run before any source is
                // created.
                if (stopping.get()) return@execute
                val opened = createSource { reason -> cancel(reason) }
                source = opened
                ticket.check()
                // A source whose rate differs from the sink's, or that is not mono, throws and
                // cancels as start_failed.
                check(opened.sampleRate == sink.sampleRate && opened.channels == 1) { "format_changed" }
                opened.start()
                ticket.check()
                val policy = CloudRecordingProgressPolicy(monotonicNanos())
                // Every 500 ms the policy compares elapsed time with the sink's frame count, and a
                // stall during recording cancels.
                watch = timers.scheduleAtFixedRate({
                    if (!stopping.get() && ticket.isCurrent() &&
                        policy.stalled(monotonicNanos(), sink.policy.snapshot().frames)) {
                        cancel("start_failed")
                    }
                }, 500, 500, TimeUnit.MILLISECONDS)
                val shorts = ShortArray(CloudRecordingPolicy.WRITE_FRAMES)
                var lastProgress = monotonicNanos()
                while (!stopping.get() && ticket.isCurrent() &&
                    sink.policy.snapshot().phase == "recording") {
                    val count = opened.read(shorts)
                    // Checked again because stop may arrive during read; those samples are
                    // dropped.
                    if (stopping.get() || !ticket.isCurrent()) break
                    check(count in 0..shorts.size) { "capture_read_failed" }
                    val now = monotonicNanos()
                    // Zero means no data yet, and the 5 ms sleep avoids a busy spin.
                    if (count == 0) {
                        Thread.sleep(5)
                        continue
                    }
                    // 16-bit samples as little-endian bytes
                    val bytes = ByteArray(count * 2)
                    for (index in 0 until count) {
                        val value = shorts[index].toInt()
                        // For example, -2 is written as bytes 0xFE then 0xFF.
                        bytes[index * 2] = value.toByte()
                        bytes[index * 2 + 1] = (value ushr 8).toByte()
                    }
                    sink.appendPCM(bytes)
                    bytes.fill(0)
                    // Progress is reported at most once per 250 ms.
                    if (now - lastProgress >= 250_000_000L) {
                        progress(sink.policy.snapshot())
                        lastProgress = now
                    }
                }
            } catch (e: Throwable) {
                // A reason already set by cancel takes precedence.
                if (cancelledReason == null) cancelledReason = "start_failed"
                sink.cancel(cancelledReason!!)
            } finally {
                watch?.cancel(false)
                watch = null
                // Released before closeResource, so a close that runs through it does not wait.
                exited.countDown()
                var nativeClosed = false
                if (ticket.isCurrent() && cancelledReason == null) {
                    try {
                        ticket.closeResource(nativeCleanup)
                        nativeClosed = true
                    } catch (e: Exception) {
                        cancelledReason = "start_failed"
                        sink.cancel("start_failed")
                    }
                }
                // Set before stopWatch is cancelled, so a late timer sees the thread as settled.
                nativeSettled.set(true)
                stopWatch?.cancel(false)
                stopWatch = null
                // The sink finishes only after the native resource has closed; otherwise it is
                // cancelled with the recorded reason or user_cancel.
                if (nativeClosed) sink.finishAfterCaptureClosed() else sink.cancel(cancelledReason ?: "user_cancel")
                executor.shutdown()
            }
        }
    }

    fun stop() {
        // Only the first call acts; cancel also sets stopping, so a stop after cancel returns
        // here.
        if (!stopping.compareAndSet(false, true)) return
        watch?.cancel(false)
        watch = null
        stopWatch = timers.schedule({
            if (!nativeSettled.get()) {
                stopTimedOut = true
                cancel("stop_timeout")
            }
        }, stopTimeoutMs, TimeUnit.MILLISECONDS)
        // Covers a thread that settled before the timer was stored.
        if (nativeSettled.get()) { stopWatch?.cancel(false); stopWatch = null }
    }

    val isStopping: Boolean get() = stopping.get()
    fun didStopTimeout(): Boolean = stopTimedOut

    fun cancel(reason: String = "user_cancel") {
        require(reason in CloudRecordingPolicy.faults)
        cancelledReason = reason
        stopping.set(true)
        watch?.cancel(false)
        watch = null
        // Without a started thread nothing would release the latch.
        if (!started.get()) exited.countDown()
        sink.cancel(reason)
    }

    companion object {
        /**
         * One timer thread is shared by all instances.
         */
        private val timers = Executors.newSingleThreadScheduledExecutor { task ->
            Thread(task, "kirin-cloud-record-progress").apply { isDaemon = true }
        }
    }
}
