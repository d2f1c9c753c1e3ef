/*
 * Fetches one release envelope over HTTP per call, and allows only one read at a time across all
 * instances through the shared active ticket. read opens the connection, arms a 35-second deadline
 * and a gate callback, and checks the ticket between blocking steps. Closes run on the calling
 * thread or queue to one cleanup thread. The ticket counts queued closes and records failed ones,
 * and the active slot is released only when both are clear.
 */
package com.dorvinix.live.update

import com.dorvinix.live.Catalog
import com.dorvinix.live.SpeechRequestGate
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class UpdateEnvelopeTransport(
    endpoint: String,
    private val token: String,
    debug: Boolean,
    private val open: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
) {
    private val base = Catalog.validateEndpoint(endpoint, debug)
    private val gate = SpeechRequestGate()

    init {
        // The token goes into an Authorization header, so blank values and any CR or LF are
        // refused.
        require(token.isNotBlank() && token.none { it == '\r' || it == '\n' }) {
            "update_credentials_missing"
        }
    }

    fun capture() = UpdateHttpTicket(gate.capture())
    fun cancel() {
        gate.cancelAll()
    }
    // A ticket stops being current once its deadline marks it expired or gate.generationMatches
    // rejects its speech ticket.
    fun isCurrent(t: UpdateHttpTicket) =
        !t.expired && gate.generationMatches(t.speech)

    private fun check(ticket: UpdateHttpTicket) {
        if (!isCurrent(ticket)) checkpointBad("update_cancelled")
        gate.requireCurrent(ticket.speech)
    }

    @Throws(IOException::class)
    fun read(channel: String, t: UpdateHttpTicket): ByteArray {
        require(channel in setOf("stable", "development"))
        check(t)
        // Claims the process-wide slot; a read started while any ticket holds it fails here,
        // before the try, so no finally runs for it.
        check(active.compareAndSet(null, t)) { checkpointBad("update_transport_busy") }
        var connection: Closeable? = null
        var registration: Closeable? = null
        var deadline: ScheduledFuture<*>? = null
        val stream = AtomicReference<InputStream?>()
        var primary: Throwable? = null
        try {
            check(t)
            val resource = open(URL("$base/v1/updates/release?platform=android&channel=$channel"))
            val owned = Closeable { resource.disconnect() }
            connection = owned
            // The callback only queues closing on the cleanup thread and does no close work
            // itself.
            registration = gate.register(t.speech) {
                later(t) { closeOwned(t, owned, stream) }
            }
            // After 35 seconds the ticket is marked expired, so the next check fails, and the
            // connection and stream are closed to end a blocked read.
            deadline = deadlines.schedule(Runnable {
                t.expired = true
                later(t) { closeOwned(t, owned, stream) }
            }, 35, TimeUnit.SECONDS)
            check(t)
            resource.requestMethod = "GET"
            resource.instanceFollowRedirects = false
            resource.useCaches = false
            resource.connectTimeout = 15_000
            resource.readTimeout = 15_000
            resource.setRequestProperty("Authorization", "Bearer $token")
            resource.setRequestProperty("Accept", "application/json")
            resource.setRequestProperty("Accept-Encoding", "identity")
            check(t)
            val responseCode = resource.responseCode
            check(t)
            if (responseCode != 200) checkpointBad("update_http_refused")
            val headers = LinkedHashMap<String, MutableList<Map.Entry<String, List<String>>>>()
            // Names are grouped case-insensitively; the null key, which HttpURLConnection uses for
            // the status line, is skipped.
            for (entry in resource.headerFields) entry.key?.let {
                headers.getOrPut(it.lowercase(Locale.ROOT)) { mutableListOf() }.add(entry)
            }
            for (name in listOf("content-length", "content-type", "content-encoding")) {
                val matches = headers[name] ?: continue
                // Two entries or two values for one of these names, such as Content-Type plus
                // content-type, reject the response.
                check(matches.sumOf { it.value.size } <= 1) { checkpointBad("update_response_invalid") }
            }
            check((resource.contentType ?: "").substringBefore(';').trim().equals("application/json", true)) {
                checkpointBad("update_response_invalid")
            }
            check(resource.contentEncoding.isNullOrBlank() ||
                resource.contentEncoding.equals("identity", true)) { checkpointBad("update_response_invalid") }
            val length = resource.contentLengthLong
            // A missing Content-Length gives -1 and passes; an explicit 0 or any value above the
            // limit is refused.
            check(length <= ReleaseLimits.ENVELOPE && length != 0L) { checkpointBad("envelope_size") }
            val reader = resource.inputStream
            // Publishing the stream lets deadline and cancellation closes reach it.
            stream.set(reader)
            check(t)
            val bytes = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                check(t)
                // Reads up to one byte past the limit so an oversized body is detected.
                val read = reader.read(buffer, 0, minOf(buffer.size, ReleaseLimits.ENVELOPE + 1 - bytes.size()))
                check(t)
                if (read < 0) break
                // A zero-byte read just loops; the requested size never reaches zero because a
                // body past the limit fails first.
                if (read != 0) {
                    bytes.write(buffer, 0, read)
                    check(bytes.size() <= ReleaseLimits.ENVELOPE) { checkpointBad("envelope_size") }
                }
            }
            val value = bytes.toByteArray()
            // A declared length of 500 with 480 bytes received fails; with no Content-Length, any
            // nonempty body is accepted.
            check(value.isNotEmpty() && (length < 0 || length == value.size.toLong())) {
                checkpointBad("update_response_incomplete")
            }
            check(t)
            return value
        } catch (error: Throwable) {
            primary = error
            throw error
        } finally {
            // The deadline is cancelled without interruption, then the stream and connection are
            // closed here; close skips any that a queued task already closed.
            invalidate(deadline) {
                stream.getAndSet(null)?.let { close(t, it) }
                connection?.let { close(t, it) }
            }
            registration?.close()
            // Once ended, settle may release the slot; if close tasks are still queued, the last
            // one to finish settles instead.
            synchronized(t.lock) { t.ended = true }
            settle(t)
            synchronized(t.lock) {
                // Pending or failed closes fail the read even after a full body, and the slot
                // stays held until retryCleanup succeeds.
                check(t.failed.isEmpty() && t.closes == 0) {
                    checkpointBad("update_close_pending")
                }
            }
            if (primary == null) {
                // On the success path, a cancellation or expiry that arrived during cleanup still
                // turns the result into a failure.
                check(isCurrent(t)) { checkpointBad("update_cancelled") }
            }
        }
    }

    companion object {
        /**
         * Shared by every instance, so at most one read holds the slot at a time.
         */
        private val active = AtomicReference<UpdateHttpTicket?>()
        fun busy() = active.get() != null
        fun cleanupPending() = active.get()?.let { synchronized(it.lock) { it.failed.isNotEmpty() } } == true
        private val deadlines = Executors.newSingleThreadScheduledExecutor {
            Thread(it, "kirin-update-timeout").apply { isDaemon = true }
        }

        private fun settle(ticket: UpdateHttpTicket) = synchronized(ticket.lock) {
            // The slot is released only if this ticket still owns it and no close is queued or
            // failed.
            if (ticket.ended && ticket.closes == 0 && ticket.failed.isEmpty())
                active.compareAndSet(ticket, null)
        }

        private fun close(ticket: UpdateHttpTicket, resource: Closeable, retry: Boolean = false) =
            synchronized(resource) {
                val ready = synchronized(ticket.lock) {
                    resource !in ticket.closed && (retry || resource !in ticket.failed)
                }
                if (!ready) return@synchronized
                val result = runCatching { resource.close() }.map { }
                // Success moves the resource from failed to closed; failure adds it to failed.
                synchronized(ticket.lock) {
                    (if (result.isSuccess) ticket.failed.remove(resource).let { ticket.closed } else ticket.failed).add(resource)
                }
            }

        private fun later(ticket: UpdateHttpTicket, work: () -> Unit) {
            // Counting before submission stops settle from releasing the slot while the task waits
            // in the queue.
            synchronized(ticket.lock) { ticket.closes++ }
            cleanup.execute {
                try { work() } finally {
                    synchronized(ticket.lock) { ticket.closes-- }
                    settle(ticket)
                }
            }
        }

        fun retryCleanup() {
            val ticket = active.get() ?: return
            val values = synchronized(ticket.lock) {
                // Retries wait until no close task is queued.
                if (ticket.closes != 0) return
                ticket.failed.toList()
            }
            if (values.isNotEmpty()) later(ticket) { values.forEach { close(ticket, it, retry = true) } }
        }

        private val cleanup = Executors.newSingleThreadExecutor {
            Thread(it, "kirin-update-close").apply { isDaemon = true }
        }
        private fun invalidate(
            deadline: ScheduledFuture<*>?,
            work: () -> Unit,
        ) {
            deadline?.cancel(false)
            work()
        }

        private fun closeOwned(
            ticket: UpdateHttpTicket,
            resource: Closeable,
            stream: AtomicReference<InputStream?>,
        ) {
            close(ticket, resource)
            stream.getAndSet(null)?.let { close(ticket, it) }
        }

    }
}
