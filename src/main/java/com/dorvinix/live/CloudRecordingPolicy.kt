/*
 * Tracks one recording for a single import ticket as a synchronized state machine, from permission
 * through capture, bounded writes, WAV close, validation and file removal. Each method returns
 * false or null unless it gets the identical ticket in the phase it expects. Callers therefore
 * drive it in order: permission, started, beginWrite/commitWrite pairs, stop, captureStopped,
 * beginClose, writerClosed, validate, fileRemoved, and cleanupFinished after a failed close or
 * delete. cancel is accepted in any phase but ended and sets discard. snapshot reports canPublish
 * only for a validated, never-discarded recording in ready.
 */
package com.dorvinix.live

class CloudRecordingPolicy(private val ticket: VoiceCloneImportTicket, val sampleRate: Int = 24_000) {
    companion object {
        const val WRITE_FRAMES = 4_096
        val faults = setOf(
            "user_cancel", "background", "identity_changed", "interruption", "route_changed", "media_reset",
            "format_changed", "queue_full", "disk_failure", "permission_denied", "start_failed", "stop_timeout",
        )
    }
    /**
     * Every guard compares against this name, and no method moves out of "ended".
     */
    private var phase = "permission"
    private var frames = 0
    /**
     * Once set, it is never cleared: it blocks started and beginWrite and makes beginClose report
     * finalizeWav false.
     */
    private var discard = false
    private var captureEnded = false
    private var validated = false
    private var reason: String? = null
    /**
     * At most one write is outstanding, and beginClose refuses while one is.
     */
    private var pending: Write? = null
    init { require(sampleRate in setOf(16_000, 24_000)) }

    data class Snapshot(val phase: String, val frames: Int, val pendingFrames: Int, val canPublish: Boolean, val reason: String?, val byteLength: Int)
    data class Close(val finalizeWav: Boolean, val frames: Int, val byteLength: Int)
    // 16-bit mono samples: two bytes per frame
    class Write(val frames: Int) { val bytes: Int = frames * 2 }

    @Synchronized fun permission(t: VoiceCloneImportTicket, granted: Boolean): Boolean {
        if (t !== ticket || phase != "permission") return false
        if (granted) phase = "starting" else { phase = "ended"; discard = true; reason = "permission_denied" }
        return true
    }
    @Synchronized fun started(t: VoiceCloneImportTicket): Boolean {
        if (t !== ticket || phase != "starting" || discard) return false
        phase = "recording"
        return true
    }
    @Synchronized fun beginWrite(t: VoiceCloneImportTicket, count: Int): Write? {
        if (t !== ticket || phase != "recording" || discard) return null
        check(pending == null) { "write_pending" }
        require(count in 1..WRITE_FRAMES)
        // Recording is capped at 300 seconds of frames
        val allowed = minOf(count, sampleRate * 300 - frames)
        // With no room left, it stops with frame_limit instead of returning an empty write.
        if (allowed == 0) { stop(t, "frame_limit"); return null }
        return Write(allowed).also { pending = it }
    }
    @Synchronized fun commitWrite(t: VoiceCloneImportTicket, w: Write, bytes: Int, succeeded: Boolean = true): Boolean {
        if (t !== ticket || pending !== w) return false
        pending = null
        // A failed or short write still consumes the pending slot, so this returns true after
        // cancelling.
        if (!succeeded || bytes != w.bytes) { cancel(t, "disk_failure"); return true }
        frames += w.frames
        if (frames == sampleRate * 300 && !discard) stop(t, "frame_limit")
        return true
    }
    @Synchronized fun stop(t: VoiceCloneImportTicket, why: String = "user_stop"): Boolean {
        if (t !== ticket || phase !in setOf("starting", "recording")) return false
        // Any other reason throws IllegalArgumentException.
        require(why in setOf("user_stop", "frame_limit"))
        phase = "stopping"; reason = why
        return true
    }
    @Synchronized fun cancel(t: VoiceCloneImportTicket, why: String = "user_cancel"): Boolean {
        if (t !== ticket || phase == "ended") return false
        require(why in faults); discard = true; validated = false; reason = why
        // Capture phases drain through stopping so captureStopped and beginClose still run, and
        // validating goes to discarding so fileRemoved ends it; closing waits for writerClosed,
        // which routes a discarded file to discarding.
        phase = when (phase) {
            "permission" -> "ended"
            "starting", "recording", "stopping" -> "stopping"
            "closing" -> phase
            "validating" -> "discarding"
            "ready" -> "ended"
            "discarding" -> "discarding"
            else -> phase
        }
        return true
    }
    @Synchronized fun captureStopped(t: VoiceCloneImportTicket): Boolean {
        if (t !== ticket || phase != "stopping") return false
        captureEnded = true
        return true
    }
    @Synchronized fun beginClose(t: VoiceCloneImportTicket): Close? {
        if (t !== ticket || phase != "stopping" || !captureEnded || pending != null) return null
        // Valid recordings last between 10 and 300 seconds
        if (frames < sampleRate * 10 || frames > sampleRate * 300) {
            discard = true
            // An earlier frame_limit or fault reason is kept.
            if (reason == null || reason == "user_stop") reason = "duration_invalid"
        }
        phase = "closing"
        // 44-byte WAV header plus sample data
        return Close(!discard, frames, 44 + frames * 2)
    }
    @Synchronized fun writerClosed(t: VoiceCloneImportTicket, ok: Boolean): Boolean {
        if (t !== ticket || phase != "closing") return false
        // A failed close waits in cleanupPending for cleanupFinished.
        if (!ok) { discard = true; phase = "cleanupPending"; reason = "close_failed" } else phase = if (discard) "discarding" else "validating"
        return true
    }
    @Synchronized fun validate(t: VoiceCloneImportTicket, rate: Int, count: Int, bytes: Int): Boolean {
        if (t !== ticket || phase != "validating") return false
        // Rechecks the written file against the tracked count; at 24,000 Hz the 300-second maximum
        // is 14,400,044 bytes, under the 20,000,000 ceiling.
        validated = rate == sampleRate && count == frames && count in 1..sampleRate * 300 && count >= sampleRate * 10 && bytes == 44 + frames * 2 && bytes <= 20_000_000
        if (!validated) { discard = true; reason = "validation_failed" }
        phase = "discarding"
        return validated
    }
    @Synchronized fun fileRemoved(t: VoiceCloneImportTicket, ok: Boolean): Boolean {
        if (t !== ticket || phase != "discarding") return false
        // A failed delete clears validated, so publishing is impossible.
        if (!ok) { discard = true; validated = false; phase = "cleanupPending"; reason = "delete_failed" } else phase = if (validated && !discard) "ready" else "ended"
        return true
    }
    @Synchronized fun cleanupFinished(t: VoiceCloneImportTicket, ok: Boolean): Boolean {
        if (t !== ticket || phase != "cleanupPending") return false
        // A failed cleanup stays in cleanupPending and can be reported again.
        if (ok) phase = "ended"
        return true
    }
    /**
     * byteLength covers only committed frames, not the pending write.
     */
    @Synchronized fun snapshot() = Snapshot(phase, frames, pending?.frames ?: 0, phase == "ready" && !discard && validated, reason, 44 + frames * 2)
}
