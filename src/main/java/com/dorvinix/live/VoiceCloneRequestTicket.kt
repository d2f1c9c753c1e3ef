/*
 * Wraps a speech transport ticket with cross-thread flags and close-tracking state for one
 * voice-clone request.
 */
package com.dorvinix.live

import java.io.Closeable

class VoiceCloneRequestTicket(internal val transport: SpeechRequestTicket) {
    /**
     * Only these two flags are volatile; the plain fields below carry no synchronization of their
     * own.
     */
    @Volatile internal var networkStarted = false
    @Volatile internal var timedOut = false
    internal val cleanupLock = Any()
    internal var workerEnded = false
    internal var closeJobs = 0
    /**
     * Insertion-ordered set, so a Closeable added twice is kept once.
     */
    internal val failedCloses: MutableSet<Closeable> = java.util.LinkedHashSet()
}
