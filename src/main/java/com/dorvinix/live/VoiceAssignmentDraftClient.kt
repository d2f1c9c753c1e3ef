/*
 * Runs a voice assignment draft flow over a transport: load reads the account and current
 * snapshot, prepare has the server review a proposed config, and save commits that review. Each
 * step fetches the account again and requires it to equal the one it was given, so a tenant or
 * authorization switch partway through fails. Every call goes through json, which checks the
 * status, content type and caching, then wipes the request and response bytes.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

class VoiceAssignmentDraftClient(private val transport: LiveCheckTransport) {
    private val base = "/v1/voice-assignment-draft"
    fun account(): VoiceAssignmentAccount = VoiceAssignmentAccount.parse(json("/v1/account", mapOf("X-Kirin-Account-Contract" to "3")))
    /**
     * Expected tenant instance and authorization headers come from the account, so the server can
     * reject a request that names a different account.
     */
    private fun request(account: VoiceAssignmentAccount, path: String, body: Map<String, Any?>? = null) =
        json(path, mapOf("X-Kirin-Tenant-Projection-Contract" to "1",
            "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
            "X-Kirin-Voice-Assignment-Draft-Contract" to "2",
            "X-Kirin-Expected-Authorization" to account.authorizationId), body)
    private fun json(path: String, headers: Map<String, String>, body: Map<String, Any?>? = null): Map<String, Any?> {
        val bytes = body?.let { ServiceToolsJson.encode(it).toByteArray(Charsets.UTF_8) }
        // The finally block zeroes the encoded body even when the transport throws.
        val response = try { transport.request(path, bytes, headers = headers) } finally { bytes?.fill(0) }
        try {
            // Parameters after ';' are ignored, so "application/json; charset=utf-8" passes.
            // Cache-Control must list no-store among its comma-separated directives.
            require(response.code == 200 && response.type.substringBefore(';').trim().equals("application/json", true) &&
                response.cacheControl.split(',').any { it.trim().equals("no-store", true) }) {
                "配置服务不可用，请核对连接与服务版本。"
            }
            return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 32_768, 1024))
        } finally { response.bytes.fill(0) }
    }
    fun load(): Pair<VoiceAssignmentAccount, VoiceAssignmentSnapshot> {
        val account = account(); val snapshot = VoiceAssignmentDraftWire.snapshot(request(account, base), account.identity)
        // Checking again after the read rejects a snapshot taken while the account changed.
        require(account() == account); return account to snapshot
    }
    fun prepare(account: VoiceAssignmentAccount, snapshot: VoiceAssignmentSnapshot, config: VoiceAssignmentConfig): VoiceAssignmentReview {
        // Validation runs before any network call, so an invalid config never reaches the server.
        config.validate(); require(account() == account)
        val review = VoiceAssignmentDraftWire.review(request(account, "$base/prepare", mapOf(
            "expectedScope" to snapshot.scope, "expectedRevision" to snapshot.revision, "config" to config.value())),
            account.identity, snapshot, config)
        require(account() == account); return review
    }
    fun save(account: VoiceAssignmentAccount, review: VoiceAssignmentReview): VoiceAssignmentSnapshot {
        require(account() == account)
        val saved = VoiceAssignmentDraftWire.snapshot(request(account, "$base/save", mapOf(
            "expectedScope" to review.scope, "expectedRevision" to review.revision, "config" to review.config.value(),
            "configHash" to review.hash, "expiresAt" to review.expiresAt,
            "reviewGrant" to review.grant, "confirmed" to true)), account.identity)
        // A save must raise the revision by exactly one, so a review at revision 4 must yield 5.
        // Scope, config and hash must come back unchanged.
        require(saved.scope == review.scope && saved.revision == review.revision + 1 &&
            saved.config == review.config && saved.hash == review.hash)
        require(account() == account); return saved
    }
}
