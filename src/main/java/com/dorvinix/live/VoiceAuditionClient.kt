/*
 * Drives a voice audition workflow against a tenant-scoped HTTP service through
 * LiveCheckTransport, checking replies against exact key sets and echoed identifiers before using
 * them. Calls start at setup, which fetches the account and status and returns a
 * VoiceAuditionSetup that later calls pass back in. prepare and then submit create an operation,
 * and query, details and audio read it. Expired operations go through archivePrepare and archive,
 * or through archiveBatch, while reviewPreflight and submitPreflight compare the server recovery
 * inventory with local and history records. Most public calls re-fetch the account before and
 * after their server call via current, so a changed account aborts them.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.Base64

@Suppress("TooManyFunctions")
class VoiceAuditionClient(private val transport: LiveCheckTransport, endpoint: String) {
    /**
     * Digest of a fixed label and the endpoint with trailing slashes trimmed, so an endpoint
     * written with a final '/' hashes the same as one without. original, query and details compare
     * stored records against it to reject records from another endpoint.
     */
    val endpointHash = ProductDraftModels.digest(listOf("kirin-voice-audition-endpoint-1", endpoint.trimEnd('/')))

    /**
     * Sends one request, encoding the body canonically when there is one. It fails on any non-2xx
     * code, or on a content type other than application/json, ignoring parameters after ';'. The
     * two numbers passed to StrictReleaseJson.parse come from the path: the status and recovery
     * inventory paths get 4,194,304 and 100,000, and any other path gets 2,097,152 and 8192.
     */
    private fun raw(
        path: String,
        body: Map<String, Any?>? = null,
        extra: Map<String, String> = emptyMap()
    ): Map<String, Any?> {
        val data = body?.let { SceneProtocolCanonical.encode(it).toByteArray() }
        val response = transport.request(path, data, headers = extra)
        if (response.code !in 200..299) {
            throw ApiException(response.code, "服务未完成请求（HTTP ${response.code}），请保留原编号核对。", null)
        }
        require(response.type.substringBefore(';').trim().equals("application/json", true)) { "服务返回格式无效。" }
        // Detail lookups also require a no-store entry in Cache-Control, matched
        // case-insensitively per comma-separated item. A details path is never one of the two
        // large paths, so it always gets the smaller limits.
        if (path.contains("/details?")) {
            require(response.cacheControl.split(',').any { it.trim().equals("no-store", true) }) { "原音色详情未声明禁止缓存。" }
            val large = path in setOf("/v1/voice-audition/status", "/v1/voice-audition/archive-recovery-inventory")
            return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, if (large) 4 * 1024 * 1024 else 2 * 1024 * 1024, if (large) 100_000 else 8192))
        }
        // Status and recovery inventory responses get larger size and element limits.
        val large = path in setOf("/v1/voice-audition/status", "/v1/voice-audition/archive-recovery-inventory")
        return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, if (large) 4 * 1024 * 1024 else 2 * 1024 * 1024, if (large) 100_000 else 8192))
    }

    /**
     * Fetches the account with account contract header "2". current compares this result with a
     * saved account, so the request runs again around most calls.
     */
    fun account() = CreditInstanceModels.account(raw("/v1/account", extra = mapOf("X-Kirin-Account-Contract" to "2")))
    /**
     * Every projected call pins the expected tenant instance from the account, and
     * CreditV3Response.value is given the same account along with the reply.
     */
    private fun headers(a: CreditInstanceAccount) = mapOf("X-Kirin-Voice-Audition-Contract" to "1", "X-Kirin-Tenant-Projection-Contract" to "1", "X-Kirin-Expected-Tenant-Instance" to a.tenantInstanceId)
    /**
     * Adds the archive contract header only when archive is true. Every archive and recovery
     * endpoint call sets it.
     */
    private fun projected(path: String, a: CreditInstanceAccount, body: Map<String, Any?>? = null, archive: Boolean = false) =
        CreditV3Response.value(raw(path, body, headers(a) + if (archive) mapOf("X-Kirin-Voice-Audition-Archive-Contract" to "1") else emptyMap()), a)

    /**
     * Makes a fresh account request and requires it to equal a by ==, so a changed account between
     * steps aborts the caller.
     */
    private fun current(a: CreditInstanceAccount) { require(account() == a) { "客户或操作人已变化。" } }

    /**
     * Only the owner and operator roles proceed. The scope id must equal the digest of a fixed
     * label, the tenant id and the tenant instance id. The proof must be exactly 43 characters
     * from the base64url alphabet, and later requests send it back unchanged.
     */
    fun setup(): VoiceAuditionSetup {
        val a = account()
        require(a.role in setOf("owner", "operator")) { "当前账号无试听权限。" }
        val value = projected("/v1/voice-audition/status", a)
        require(value.keys == setOf("voiceAuditionContractVersion", "scopeId", "configured", "proof", "voices"))
        require(InstanceLiveCheckProjection.exact(value["voiceAuditionContractVersion"], 1L))
        val scope = value["scopeId"] as String
        CreditRedemptionModels.hash(scope)
        require(scope == ProductDraftModels.digest(listOf("kirin-voice-audition-scope-1", a.tenantId, a.tenantInstanceId)))
        val configured = value["configured"] as Boolean
        val proof = value["proof"] as String
        require(Regex("[A-Za-z0-9_-]{43}").matches(proof))
        val list = value["voices"] as List<*>
        // Allows at most 2020 voices. Each must carry exactly five keys, with an id of 1–150
        // characters, a name of 1–200 and a locale of 1–80.
        require(list.size <= 2020)
        val voices = list.map { GeneralizationDemoModels.map(it) }.map { voice ->
            require(voice.keys == setOf("id", "name", "locale", "provider", "styles"))
            val id = voice["id"] as String
            val name = voice["name"] as String
            val locale = voice["locale"] as String
            val provider = voice["provider"] as String
            // The id starts with "kirin-clone:" exactly when provider is "private". For example, a
            // "private" voice with id "abc" is rejected, and so is a non-private voice whose id
            // carries the prefix.
            require(
                id.length in 1..150 && name.length in 1..200 &&
                    locale.length in 1..80 && voice["styles"] is List<*> &&
                    (id.startsWith("kirin-clone:") == (provider == "private"))
            )
            // Private voices get a suffix on their display name only; ids are kept as sent, and
            // duplicate ids fail the check that follows.
            VoiceAuditionVoice(id, name + if (provider == "private") "（我的云端音色）" else "", locale)
        }
        require(voices.map { it.id }.distinct().size == voices.size)
        // Only one account check happens here, after the status call, because the account was
        // fetched at the start of setup.
        current(a)
        return VoiceAuditionSetup(a, scope, proof, configured, voices)
    }

    /**
     * Requires a configured setup, a voice id from the setup list, and non-blank text of at most
     * 1000 characters. The server must echo the request id and scope, demand review, and return a
     * requestHash equal to the local digest of label, scope, request id, voice id and text. Its
     * preview must repeat the voice and text exactly. The returned hash and grant are what submit
     * sends.
     */
    fun prepare(s: VoiceAuditionSetup, id: String, voice: String, text: String): VoiceAuditionPrepared {
        CreditRedemptionModels.id(id)
        require(s.configured && s.voices.any { it.id == voice } && text.isNotBlank() && text.length <= 1000)
        current(s.account)
        val value = projected("/v1/voice-audition/prepare", s.account, mapOf("requestId" to id, "expectedScope" to s.scope, "voiceId" to voice, "text" to text, "proof" to s.proof))
        require(value.keys == setOf("requestId", "scopeId", "requestHash", "reviewGrant", "preview", "reviewRequired"))
        val requestHash = value["requestHash"] as String
        // CreditRedemptionModels.hash is called for its effect on each value; its result is
        // unused.
        CreditRedemptionModels.hash(requestHash)
        val grant = value["reviewGrant"] as String
        CreditRedemptionModels.hash(grant)
        require(
            value["requestId"] == id && value["scopeId"] == s.scope && value["reviewRequired"] == true &&
                requestHash == ProductDraftModels.digest(listOf("kirin-voice-audition-request-1", s.scope, id, voice, text))
        )
        val preview = GeneralizationDemoModels.map(value["preview"])
        require(preview.keys == setOf("voiceId", "text") && preview["voiceId"] == voice && preview["text"] == text)
        current(s.account)
        return VoiceAuditionPrepared(id, s.scope, requestHash, grant, voice, text)
    }

    /**
     * Sends the prepared values with confirmed set to true. Without archiveCheck it posts to
     * submit. With one, it posts to submit-checked, adds the map under "archiveCheck" and sends
     * the archive contract header. operationValue limits the returned status to running, ready,
     * unknown, failed or expired.
     */
    fun submit(
        s: VoiceAuditionSetup,
        p: VoiceAuditionPrepared,
        archiveCheck: Map<String, Any?>? = null,
    ): String {
        current(s.account)
        val body = mapOf("requestId" to p.requestId, "expectedScope" to p.scope, "voiceId" to p.voiceId, "text" to p.text, "proof" to s.proof, "requestHash" to p.hash, "reviewGrant" to p.grant, "confirmed" to true) +
            if (archiveCheck == null) emptyMap() else mapOf("archiveCheck" to archiveCheck)
        val path = if (archiveCheck == null) "/v1/voice-audition/submit" else "/v1/voice-audition/submit-checked"
        val status = operationValue(projected(path, s.account, body, archive = archiveCheck != null), p.requestId, p.scope, p.hash)
        current(s.account)
        return status
    }

    /**
     * Requires the server's archive limits to be exactly 10,000 active, 1,000 archived and 1,000
     * per batch, with checked submit enabled. archiveBatch and recoveryInventory apply these same
     * numbers as their local caps.
     */
    private fun capabilities(s: VoiceAuditionSetup) {
        current(s.account)
        val v = projected("/v1/voice-audition/archive-capabilities", s.account, archive = true)
        require(v.keys == setOf("archiveContractVersion", "scopeId", "maximumActive", "maximumArchived", "maximumBatch", "checkedSubmit") &&
            InstanceLiveCheckProjection.exact(v["archiveContractVersion"], 1L) && v["scopeId"] == s.scope &&
            InstanceLiveCheckProjection.exact(v["maximumActive"], 10_000L) && InstanceLiveCheckProjection.exact(v["maximumArchived"], 1_000L) &&
            InstanceLiveCheckProjection.exact(v["maximumBatch"], 1_000L) && v["checkedSubmit"] == true)
        current(s.account)
    }

    /**
     * Ties a stored record to this client and setup: it must have the same endpoint hash, tenant,
     * instance and scope. validate runs first.
     */
    private fun original(s: VoiceAuditionSetup, o: VoiceAuditionOriginal) {
        o.validate()
        require(o.endpointHash == endpointHash && o.tenantId == s.account.tenantId &&
            o.instanceId == s.account.tenantInstanceId && o.scopeId == s.scope)
    }

    /**
     * Accepts only an echo of the record with status "expired" and returns its archived flag. Any
     * other status throws, so only expired operations pass through archiveState, archive and
     * archiveBatch.
     */
    private fun state(s: VoiceAuditionSetup, o: VoiceAuditionOriginal, v: Map<String, Any?>): Boolean {
        require(v.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "status", "archived") &&
            InstanceLiveCheckProjection.exact(v["archiveContractVersion"], 1L) && v["requestId"] == o.requestId && v["scopeId"] == o.scopeId &&
            v["requestHash"] == o.requestHash && v["status"] == "expired")
        return v["archived"] as Boolean
    }

    fun archiveState(s: VoiceAuditionSetup, o: VoiceAuditionOriginal): Boolean {
        original(s, o)
        current(s.account)
        // The scope and hash travel as query parameters and are inserted as stored, without
        // encoding.
        val v = projected("/v1/voice-audition/operations/${o.requestId}/archive?scope=${o.scopeId}&hash=${o.requestHash}", s.account, archive = true)
        val result = state(s, o, v)
        current(s.account)
        return result
    }

    /**
     * Checks the record and the server capabilities, then asks the server for an archive review.
     * The reply must echo the record and require review, with a preview showing status "expired",
     * a voice id of 1–150 characters and a createdAt of 1–40 characters. The archive hash and
     * grant reach archive through the returned review.
     */
    fun archivePrepare(s: VoiceAuditionSetup, o: VoiceAuditionOriginal): VoiceAuditionArchiveReview {
        original(s, o)
        capabilities(s)
        val v = projected("/v1/voice-audition/archive-prepare", s.account, mapOf("requestId" to o.requestId, "expectedScope" to o.scopeId, "requestHash" to o.requestHash, "proof" to s.proof), archive = true)
        require(v.keys == setOf("archiveContractVersion", "requestId", "scopeId", "requestHash", "archiveHash", "reviewGrant", "preview", "reviewRequired") &&
            InstanceLiveCheckProjection.exact(v["archiveContractVersion"], 1L) && v["requestId"] == o.requestId && v["scopeId"] == o.scopeId &&
            v["requestHash"] == o.requestHash && v["reviewRequired"] == true)
        val preview = GeneralizationDemoModels.map(v["preview"])
        require(preview.keys == setOf("status", "voiceId", "createdAt") && preview["status"] == "expired")
        val archiveHash = v["archiveHash"] as String
        val grant = v["reviewGrant"] as String
        CreditRedemptionModels.hash(archiveHash)
        CreditRedemptionModels.hash(grant)
        val voiceId = preview["voiceId"] as String
        val createdAt = preview["createdAt"] as String
        require(voiceId.length in 1..150 && createdAt.length in 1..40)
        current(s.account)
        return VoiceAuditionArchiveReview(
            archiveHash,
            grant,
            voiceId,
            createdAt
        )
    }

    /**
     * Sends the review's hash and grant with confirmed set to true, and requires the returned
     * state to show archived as true. An expired reply that is still unarchived throws.
     */
    fun archive(s: VoiceAuditionSetup, o: VoiceAuditionOriginal, r: VoiceAuditionArchiveReview) {
        original(s, o)
        current(s.account)
        val v = projected(
            "/v1/voice-audition/archive",
            s.account,
            mapOf("requestId" to o.requestId, "expectedScope" to o.scopeId, "requestHash" to o.requestHash, "proof" to s.proof, "archiveHash" to r.hash, "reviewGrant" to r.grant, "confirmed" to true),
            archive = true
        )
        require(state(s, o, v))
        current(s.account)
    }

    /**
     * Caps history at 1000 distinct request ids, matching maximumBatch. Results are matched to
     * history by position, so the server must return them in request order, each one expired. The
     * returned map is the request body plus the validated receipt, whose expiresAt must be a
     * positive Long.
     */
    fun archiveBatch(s: VoiceAuditionSetup, history: List<VoiceAuditionOriginal>): Map<String, Any?> {
        require(history.size <= 1000 && history.map { it.requestId }.distinct().size == history.size)
        history.forEach { original(s, it) }
        capabilities(s)
        val body = mapOf("expectedScope" to s.scope, "proof" to s.proof, "items" to history.map { mapOf("requestId" to it.requestId, "requestHash" to it.requestHash) })
        val v = projected(
            "/v1/voice-audition/archive-state-batch",
            s.account,
            body,
            archive = true
        )
        require(
            v.keys == setOf("archiveContractVersion", "scopeId", "results", "receipt") &&
                InstanceLiveCheckProjection.exact(v["archiveContractVersion"], 1L) && v["scopeId"] == s.scope &&
                (v["results"] as List<*>).size == history.size &&
                (v["results"] as List<*>).zip(history).all { (result, item) -> state(s, item, GeneralizationDemoModels.map(result)) }
        )
        val receipt = GeneralizationDemoModels.map(v["receipt"])
        require(receipt.keys == setOf("snapshot", "expiresAt", "grant"))
        CreditRedemptionModels.hash(receipt["snapshot"] as String)
        CreditRedemptionModels.hash(receipt["grant"] as String)
        require(receipt["expiresAt"].let { it is Long && it > 0 })
        current(s.account)
        return body + mapOf("receipt" to receipt)
    }

    /**
     * Fails with audition_recovery_incomplete while the recovery plan lists missing archived
     * records or records to mark as archived. Otherwise it returns the requestId and status pairs
     * of unknown or running records, in inventory order, which submitPreflight expects back as
     * reviewed.
     */
    fun reviewPreflight(
        s: VoiceAuditionSetup,
        local: List<VoiceAuditionOriginal>,
        history: List<VoiceAuditionOriginal>,
    ): List<Pair<String, String>> {
        val inventory = recoveryInventory(s)
        val plan = VoiceAuditionRecovery.plan(endpointHash, s.account, inventory, local, history)
        creditRequire(plan.missingArchived.isEmpty() && plan.markArchived.isEmpty(), "audition_recovery_incomplete")
        return inventory.records.filter { it.status == "unknown" || it.status == "running" }.map { it.requestId to it.status }
    }

    fun submitPreflight(
        s: VoiceAuditionSetup,
        local: List<VoiceAuditionOriginal>,
        history: List<VoiceAuditionOriginal>,
        reviewed: List<Pair<String, String>> = emptyList(),
    ): Map<String, Any?> {
        val inventory = recoveryInventory(s)
        val plan = VoiceAuditionRecovery.plan(endpointHash, s.account, inventory, local, history)
        // The reviewed list must equal the current unknown and running pairs in the same order. A
        // record added, resolved or reordered since reviewPreflight therefore fails here.
        creditRequire(
            plan.missingArchived.isEmpty() && plan.markArchived.isEmpty() &&
                inventory.records.filter { it.status == "unknown" || it.status == "running" }.map { it.requestId to it.status }.let {
                    it == reviewed
                },
            "audition_recovery_incomplete"
        )
        val batch = archiveBatch(s, history)
        // The batch receipt snapshot must match the inventory snapshot, and a second inventory
        // fetch must equal the first. Either difference yields audition_recovery_changed.
        creditRequire(GeneralizationDemoModels.map(batch["receipt"])["snapshot"] == inventory.snapshot, "audition_recovery_changed")
        creditRequire(recoveryInventory(s) == inventory, "audition_recovery_changed")
        current(s.account)
        return batch
    }

    /**
     * Confirms capabilities first, then requires the server to report
     * completeDeviceHistoryVerified and migrationAllowed as both false.
     */
    fun recoveryInventory(s: VoiceAuditionSetup): VoiceAuditionRecoveryInventory {
        capabilities(s)
        current(s.account)
        val v = projected(
            "/v1/voice-audition/archive-recovery-inventory",
            s.account,
            mapOf("expectedScope" to s.scope, "proof" to s.proof),
            archive = true
        )
        require(
            v.keys == setOf("recoveryContractVersion", "scopeId", "snapshot", "records", "completeDeviceHistoryVerified", "migrationAllowed") &&
                InstanceLiveCheckProjection.exact(v["recoveryContractVersion"], 1L) && v["scopeId"] == s.scope &&
                v["completeDeviceHistoryVerified"] == false && v["migrationAllowed"] == false
        )
        val snapshot = v["snapshot"] as String
        CreditRedemptionModels.hash(snapshot)
        // 11,000 is the sum of the 10,000 active and 1,000 archived limits confirmed by
        // capabilities. The two counts are checked separately after parsing, so 10,001 unarchived
        // records pass this line but fail the later count.
        require((v["records"] as List<*>).size <= 11_000)
        val records = (v["records"] as List<*>).map { GeneralizationDemoModels.map(it) }.map { record ->
            require(record.keys == setOf("requestId", "requestHash", "status", "archived"))
            val requestId = record["requestId"] as String
            val requestHash = record["requestHash"] as String
            val status = record["status"] as String
            val archived = record["archived"] as Boolean
            CreditRedemptionModels.id(requestId); CreditRedemptionModels.hash(requestHash)
            // Only expired operations may be archived.
            require(status in setOf("running", "ready", "unknown", "expired") &&
                !(archived && status != "expired"))
            VoiceAuditionRecoveryRow(requestId, requestHash, status, archived)
        }
        require(records.map { it.requestId }.distinct().size == records.size &&
            records.count { it.archived } <= 1_000 && records.count { !it.archived } <= 10_000)
        current(s.account)
        return VoiceAuditionRecoveryInventory(s.scope, snapshot, records)
    }

    /**
     * Requires exactly four keys that echo the id, scope and hash. Unlike state, it also accepts
     * running, ready, unknown and failed.
     */
    private fun operationValue(v: Map<String, Any?>, id: String, scope: String, hash: String): String {
        require(v.keys == setOf("requestId", "scopeId", "requestHash", "status") && v["requestId"] == id &&
            v["scopeId"] == scope && v["requestHash"] == hash)
        val status = v["status"] as String
        require(status in setOf("running", "ready", "unknown", "failed", "expired"))
        return status
    }

    /**
     * Checks endpoint, tenant and instance, but not scope, against a setup, so it needs only an
     * account. The record's own scope id goes into the path.
     */
    fun query(a: CreditInstanceAccount, o: VoiceAuditionOriginal): String {
        o.validate()
        require(o.endpointHash == endpointHash && o.tenantId == a.tenantId && o.instanceId == a.tenantInstanceId)
        current(a)
        val status = operationValue(projected("/v1/voice-audition/operations/${o.requestId}?scope=${o.scopeId}&hash=${o.requestHash}", a), o.requestId, o.scopeId, o.requestHash)
        current(a)
        return status
    }

    fun details(a: CreditInstanceAccount, o: VoiceAuditionOriginal): VoiceAuditionDetails {
        o.validate()
        require(o.endpointHash == endpointHash && o.tenantId == a.tenantId && o.instanceId == a.tenantInstanceId)
        current(a)
        val path = "/v1/voice-audition/operations/${o.requestId}/details?scope=${o.scopeId}&hash=${o.requestHash}"
        // Calls raw directly to add the details contract header; because the path contains
        // "/details?", raw's no-store check applies.
        val value = CreditV3Response.value(raw(path, extra = headers(a) + mapOf("X-Kirin-Voice-Audition-Details-Contract" to "1")), a)
        require(value.keys == setOf("voiceAuditionDetailsContractVersion", "requestId", "scopeId", "requestHash", "status", "voiceId"))
        require(InstanceLiveCheckProjection.exact(value["voiceAuditionDetailsContractVersion"], 1L) && value["requestId"] == o.requestId &&
            value["scopeId"] == o.scopeId && value["requestHash"] == o.requestHash)
        val status = value["status"] as String
        val id = value["voiceId"] as String
        // Voice ids must be short and free of control characters.
        require(status in setOf("running", "ready", "unknown", "failed", "expired") &&
            id.length in 1..150 && id.none { it.code < 32 || it.code == 127 })
        // A clone voice id is accepted only for the owner role, and only when
        // VoiceClonePolicy.uuid accepts the part after the prefix. An operator receiving a
        // "kirin-clone:" id fails.
        require(!id.startsWith("kirin-clone:") || (a.role == "owner" && VoiceClonePolicy.uuid(id.removePrefix("kirin-clone:"))))
        current(a)
        return VoiceAuditionDetails(status, id)
    }

    /**
     * Downloads only after query reports ready. The response must be HTTP 200, with a declared
     * length equal to the byte count and no-store caching. Its auditionProjection value is
     * base64url-decoded and parsed with limits 8192 and 128. It must then name this request, the
     * response SHA-256, the exact byte length and audio/mpeg before validateAudio runs.
     */
    fun audio(a: CreditInstanceAccount, o: VoiceAuditionOriginal): ByteArray {
        require(query(a, o) == "ready")
        val response = transport.request("/v1/voice-audition/operations/${o.requestId}/audio?scope=${o.scopeId}&hash=${o.requestHash}", null, true, headers(a))
        return try {
            require(response.code == 200 && response.declaredLength == response.bytes.size.toLong() &&
                response.cacheControl.split(',').any { it.trim().equals("no-store", true) })
            val value = CreditV3Response.value(GeneralizationDemoModels.map(StrictReleaseJson.parse(Base64.getUrlDecoder().decode(response.auditionProjection), 8192, 128)), a)
            require(value.keys == setOf("voiceAuditionContractVersion", "requestId", "scopeId", "requestHash", "audioSha256", "byteLength", "contentType") &&
                InstanceLiveCheckProjection.exact(value["voiceAuditionContractVersion"], 1L) && value["requestId"] == o.requestId &&
                value["scopeId"] == o.scopeId && value["requestHash"] == o.requestHash &&
                value["audioSha256"] == response.sha256 && InstanceLiveCheckProjection.exact(value["byteLength"], response.bytes.size.toLong()) &&
                value["contentType"] == "audio/mpeg")
            LiveCheckPolicy.validateAudio(response.bytes, response.type, response.sha256, o.requestId, o.requestId)
            current(a)
            response.bytes
        } catch (e: Exception) {
            // Wipe the downloaded audio before propagating the failure.
            response.bytes.fill(0)
            throw e
        }
    }
}
