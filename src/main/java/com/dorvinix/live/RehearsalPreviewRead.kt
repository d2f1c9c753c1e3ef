/*
 * Wraps authenticated HTTP calls to a rehearsal preview service. Each public method builds a path
 * under the route, calls request, and passes the raw bytes to a model parser that checks them
 * against the account. request registers its connection as active under a lock so cancel can
 * disconnect it from another thread. It also calls check around every blocking step, so
 * cancellation or a false current() aborts with InterruptedIOException. JSON replies are capped at
 * 64 KiB, and audio replies must match the metadata's length and projection header.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

class RehearsalPreviewRead(
    endpoint: String, private val token: String,
    private val current: () -> Boolean, private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
    routeId: String = "alpha",
) {
    private val base = RehearsalPreviewModels.endpoint(endpoint, false)
    val route = RehearsalPreviewModels.route(routeId)
    private val routeBase = "/v1/rehearsal-preview/$route"
    // active is read or replaced only under lock; cancelled is volatile so check can read it
    // without the lock.
    private val lock = Any(); private var active: HttpURLConnection? = null; @Volatile private var cancelled = false
    // A CR or LF in the token would break the Authorization header line, so such tokens are
    // rejected at construction.
    init { require(token.isNotBlank() && token.none { it == '\r' || it == '\n' }) }
    // Sets cancelled and detaches the active connection under the lock, then disconnects it on a
    // daemon thread so cancel returns without waiting on the network.
    fun cancel() { val c = synchronized(lock) { cancelled = true; active.also { active = null } }; if (c != null) Thread({ runCatching { c.disconnect() } }, "kirin-preview-disconnect").apply { isDaemon = true }.start() }
    private fun check() { if (cancelled || !current()) throw InterruptedIOException("preview_context_changed") }
    private fun request(path: String, account: CreditInstanceAccount?, audio: PreviewAudioMeta? = null, body: ByteArray? = null, writeGuard: (((() -> Unit)) -> Unit)? = null): ByteArray {
        // The cancelled test and the active assignment share one synchronized block. A cancel that
        // runs first makes this request fail, and one that runs later finds the connection to
        // disconnect.
        check(); val connection = open(URL(base + path)); val method = synchronized(lock) { if (cancelled) { connection.disconnect(); throw InterruptedIOException("preview_cancelled") }; active = connection; if (body == null) "GET" else "POST" }
        // The outer finally clears active only while it still points at this connection, and it
        // always disconnects, whether the call returned or threw.
        try {
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            connection.requestMethod = method; connection.connectTimeout = 10_000; connection.readTimeout = 15_000; connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Accept", if (audio == null) "application/json" else "audio/mpeg")
            if (account == null) connection.setRequestProperty("X-Kirin-Account-Contract", "2") else { connection.setRequestProperty("X-Kirin-Rehearsal-Preview-Contract", "1"); connection.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1"); connection.setRequestProperty("X-Kirin-Expected-Tenant-Instance", account.tenantInstanceId) }
            if (path == "$routeBase/next" || path.startsWith("$routeBase/next?")) connection.setRequestProperty("X-Kirin-Rehearsal-Next-Contract", "1")
            if (body != null) {
                // Bodies are sent only on account-bound JSON calls and never exceed 4096 bytes,
                // matching the fixed-length streaming mode set next.
                require(account != null && audio == null && body.size <= 4_096)
                connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json; charset=utf-8"); connection.setFixedLengthStreamingMode(body.size)
                // writeGuard receives the send step instead of running it, so a caller can wrap
                // the actual write, as submitNext does with barrier.emit. Cancellation is checked
                // on both sides of the write.
                val send = { check(); connection.outputStream.use { it.write(body) }; check() }; if (writeGuard == null) send() else writeGuard(send)
            }
            check(); require(connection.responseCode == 200) { "preview_http_${connection.responseCode}" }; check()
            require(connection.contentType.orEmpty().substringBefore(';').trim().equals(if (audio == null) "application/json" else "audio/mpeg", true))
            require(connection.contentEncoding.isNullOrBlank() || connection.contentEncoding.equals("identity", true))
            // The limit is the metadata byte length for audio, or 65536 for JSON. A declared
            // length of -1 skips these checks. Otherwise audio must declare exactly byteLength
            // (5000 for a 5000-byte clip), and JSON must declare at most 65536.
            val limit = audio?.byteLength ?: 64 * 1024; val declared = connection.contentLengthLong; require(declared < 0 || declared == (audio?.byteLength?.toLong() ?: declared)); require(declared < 0 || declared <= limit)
            // Audio responses must carry exactly one projection header matching the requested metadata.
            if (audio != null) {
                // Header names match case-insensitively and all values are flattened, so two such
                // headers, or one header with two values, fail the single-value check.
                val projections = connection.headerFields.entries.filter { it.key?.equals("X-Kirin-Preview-Projection", true) == true }
                    .flatMap { it.value }
                require(projections.size == 1); RehearsalPreviewModels.audioProjection(projections.single(), account!!, audio)
            }
            val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
            try {
                // Each read asks for at most limit + 1 minus the bytes held. With limit 65536 and
                // 65536 bytes held, one more byte is requested: any data fails the size check,
                // while end of stream breaks the loop. A zero-byte read is also rejected.
                connection.inputStream.use { input -> while (true) { check(); val count = input.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size())); check(); if (count < 0) break; require(count > 0 && output.size() + count <= limit); output.write(buffer, 0, count) } }
                // A declared length must equal the bytes received, and audio is also checked
                // against its metadata before return.
                check(); val value = output.toByteArray(); require(declared < 0 || value.size.toLong() == declared); audio?.let { RehearsalPreviewModels.audio(value, it) }; return value
            } finally { buffer.fill(0) }
        } finally { synchronized(lock) { if (active === connection) active = null }; connection.disconnect() }
    }
    fun account(): CreditInstanceAccount = CreditInstanceModels.account(RehearsalPreviewModels.parse(request("/v1/account", null)))
    fun candidate(account: CreditInstanceAccount): PreviewCandidate = RehearsalPreviewModels.candidate(request("$routeBase/candidate", account), account)
    fun nextContext(account: CreditInstanceAccount): NextContext = RehearsalNextModels.context(request("$routeBase/next", account), account)
    fun durableNextCapability(account: CreditInstanceAccount): Boolean =
        RehearsalNextModels.durableCapability(request("$routeBase/next?capabilities=1", account), account)
    fun nextStatus(account: CreditInstanceAccount, original: NextOriginal): NextOutcome { original.validate(); require(original.routeId == route) { "next_route_changed" }; return RehearsalNextModels.outcome(request("$routeBase/next?requestId=${original.requestId}", account), account, original) }
    fun submitNext(account: CreditInstanceAccount, original: NextOriginal, barrier: ConnectionIdentityBarrier, ticket: ConnectionIdentityBarrier.Ticket): NextOutcome { original.validate(); require(original.routeId == route) { "next_route_changed" }
        val body = linkedMapOf("requestId" to original.requestId, "sessionId" to original.sessionId, "confirmed" to true).let(ServiceToolsJson::encode).toByteArray(Charsets.UTF_8); try {
            // The write runs inside barrier.emit(ticket), with cancellation checked just before
            // and after it.
            return RehearsalNextModels.outcome(request("$routeBase/next", account, body = body) { send -> barrier.emit(ticket) { check(); send(); check() } }, account, original)
        } finally { body.fill(0) } }
    fun metadata(account: CreditInstanceAccount, id: String, candidate: PreviewCandidate): PreviewAudioMeta =
        RehearsalPreviewModels.metadata(request("$routeBase/speech?${RehearsalPreviewModels.query(id, candidate)}", account), account, id, candidate)
    // The permit is consumed first for the journal scope of the normalized base and account, which
    // yields the requestId. The canonical body binds that id to the candidate's claim, cue and
    // hashes, and the reply is checked against the same id and candidate. The body is zeroed
    // afterwards.
    fun submitOnce(account: CreditInstanceAccount, candidate: PreviewCandidate, permit: SpeechSubmitPermit): PreviewAudioMeta { val id = permit.consume(RehearsalSpeechJournal.scope(base, account), account, candidate).requestId; val body = SceneProtocolCanonical.encode(mapOf("requestId" to id, "claimId" to candidate.claimId, "sessionId" to candidate.sessionId, "cueId" to candidate.cueId, "sourceHash" to candidate.sourceHash, "textHash" to candidate.textHash, "confirmed" to true)).toByteArray(Charsets.UTF_8); try { return RehearsalPreviewModels.metadata(request("$routeBase/speech", account, body = body), account, id, candidate) } finally { body.fill(0) } }
    // Passing meta switches request to audio mode, with Accept audio/mpeg, a limit of
    // meta.byteLength, and the projection and audio checks.
    fun audio(account: CreditInstanceAccount, meta: PreviewAudioMeta): ByteArray = request("$routeBase/audio?${RehearsalPreviewModels.query(meta.requestId, meta.candidate, meta.audioHash)}", account, meta)
}
