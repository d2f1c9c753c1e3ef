package com.dorvinix.live.stub

// Stands in for the service's voice-audition and voice-assignment-draft calls:
// the audition status with its voices and proof, prepare (a review grant over the request hash),
// the archive capabilities, recovery inventory and archive-state batch that a checked submit
// carries, submit and submit-checked, the reading of one audition operation with its details and
// its audio (made by StubAudio from its text), and its archive state, archive review and archive;
// and the draft of which voice hosts and which co-host voices rotate, read, prepared for review and
// saved. Every answer sits in the tenant projection envelope and is computed from the request and
// this state; an audition's voices are the public catalogue and the tenant's active cloud clones.

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object SampleRoutes {
    private class Audition(
        val requestId: String,
        val requestHash: String,
        val voiceId: String,
        val text: String,
        val grant: String,
    ) {
        var status: String? = null
        var archived = false
        /** When it was submitted, as the archive review shows it. */
        var createdAt = ""
        var archiveGrant: String? = null
    }

    /** A draft config in the client's key order: voiceId, cohost {enabled, voiceIds, rotateMinutes}. */
    private data class Config(val voiceId: String?, val enabled: Boolean, val voiceIds: List<String>, val rotateMinutes: Int) {
        fun ordered(): Map<String, Any?> = linkedMapOf("voiceId" to voiceId,
            "cohost" to linkedMapOf("enabled" to enabled, "voiceIds" to voiceIds, "rotateMinutes" to rotateMinutes))
        fun hash() = CoreRoutes.hex(canon(ordered()))
        fun json(): JSONObject = JSONObject().put("voiceId", voiceId ?: JSONObject.NULL).put("cohost", JSONObject()
            .put("enabled", enabled).put("voiceIds", JSONArray(voiceIds)).put("rotateMinutes", rotateMinutes))
    }

    private class Review(val revision: Long, val config: Config, val expiresAt: Long)

    private class State {
        val proof: String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        /** Prepared and submitted auditions by request id; status is null until submitted. */
        val auditions = LinkedHashMap<String, Audition>()
        /** Archive-state receipts handed out, by grant: the inventory snapshot each one names. */
        val receipts = HashMap<String, String>()
        var draftRevision = 0L
        var draft: Config? = null
        val reviews = HashMap<String, Review>()
    }

    /** The public catalogue voices. */
    val voices: List<JSONObject> = listOf(
        JSONObject().put("id", "zh-female-warm").put("name", "温柔女声").put("locale", "zh-CN").put("provider", "public").put("styles", JSONArray()),
        JSONObject().put("id", "zh-male-bright").put("name", "明亮男声").put("locale", "zh-CN").put("provider", "public").put("styles", JSONArray()),
    )

    /** The voices an audition may use: the public ones and the tenant's active cloud clones as its private voices. */
    private fun catalogue(s: StubService): List<JSONObject> = voices + CloneRoutes.state(s, 2).resources.values
        .filter { it.state == "active" }.map {
            JSONObject().put("id", "kirin-clone:${it.id}").put("name", it.name).put("locale", "und").put("provider", "private").put("styles", JSONArray())
        }

    private val random = SecureRandom()
    private fun state(s: StubService) = s.area("samples") { State() }
    private fun grant(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /** Compact JSON in the given key order, as the app's canonical encoders write it. */
    private fun canon(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is Boolean, is Int, is Long -> value.toString()
        is String -> buildString {
            append('"')
            for (c in value) append(when {
                c == '"' -> "\\\""
                c == '\\' -> "\\\\"
                c == '\n' -> "\\n"
                c == '\r' -> "\\r"
                c == '\t' -> "\\t"
                c.code < 0x20 -> "\\u%04x".format(c.code)
                else -> c.toString()
            })
            append('"')
        }
        is JSONArray -> canon((0 until value.length()).map { value.get(it) })
        is List<*> -> value.joinToString(",", "[", "]") { canon(it) }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { canon(it.key) + ":" + canon(it.value) }
        is JSONObject -> value.keys().asSequence().joinToString(",", "{", "}") { canon(it) + ":" + canon(value.get(it)) }
        else -> throw IllegalArgumentException("not canonical: ${value.javaClass}")
    }

    private fun digest(vararg parts: String) = CoreRoutes.hex(canon(parts.toList()))

    private fun ok(value: JSONObject) = StubResponse.json(200, value).header("Cache-Control", "no-store")
    private fun fail(status: Int, code: String) = StubResponse.error(status, code, "请求未被接受：$code")

    private fun projection(s: StubService, value: JSONObject) = JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", value)

    private fun envelope(s: StubService, value: JSONObject) = ok(projection(s, value))

    /** Null when the caller names this instance and sends every contract header as given. */
    private fun refused(s: StubService, r: StubRequest, vararg contracts: Pair<String, String>): StubResponse? {
        for ((name, version) in contracts) if (r.header(name) != version) return fail(400, "unsupported_contract")
        if (r.header("X-Kirin-Tenant-Projection-Contract") != "1") return fail(400, "unsupported_contract")
        if (r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) return fail(409, "tenant_instance_changed")
        if (s.role !in setOf("owner", "operator")) return fail(403, "forbidden")
        return null
    }

    fun install(s: StubService) {
        installAudition(s)
        installAssignment(s)
    }

    // ---- voice audition ----

    private fun auditionScope(s: StubService) = digest("kirin-voice-audition-scope-1", s.tenantId, s.tenantInstanceId)

    /** The recovery inventory: every submitted audition; its snapshot names this exact list. */
    private fun inventory(s: StubService): Pair<String, JSONArray> {
        val records = JSONArray()
        state(s).auditions.values.filter { it.status != null }.forEach {
            records.put(JSONObject().put("requestId", it.requestId).put("requestHash", it.requestHash)
                .put("status", it.status).put("archived", it.archived))
        }
        return CoreRoutes.hex(auditionScope(s) + canon(records)) to records
    }

    private fun operation(s: StubService, a: Audition) = JSONObject().put("requestId", a.requestId)
        .put("scopeId", auditionScope(s)).put("requestHash", a.requestHash).put("status", a.status)

    private fun archiveState(s: StubService, a: Audition) = JSONObject().put("archiveContractVersion", 1)
        .put("requestId", a.requestId).put("scopeId", auditionScope(s)).put("requestHash", a.requestHash)
        .put("status", a.status).put("archived", a.archived)

    /** The archive review's hash: the stored audition as the review shows it. */
    private fun archiveHash(s: StubService, a: Audition) =
        digest("kirin-voice-audition-archive-1", auditionScope(s), a.requestId, a.requestHash, a.voiceId, a.createdAt)


    private fun installAudition(s: StubService) {
        val audition = "X-Kirin-Voice-Audition-Contract" to "1"
        val archive = "X-Kirin-Voice-Audition-Archive-Contract" to "1"
        s.route("GET", "/v1/voice-audition/status") { r ->
            refused(s, r, audition) ?: envelope(s, JSONObject().put("voiceAuditionContractVersion", 1)
                .put("scopeId", auditionScope(s)).put("configured", true).put("proof", state(s).proof)
                .put("voices", JSONArray(catalogue(s))))
        }
        s.route("POST", "/v1/voice-audition/prepare") { r ->
            refused(s, r, audition) ?: run {
                val body = r.json()
                val st = state(s)
                val id = body.optString("requestId")
                val voice = body.optString("voiceId")
                val text = body.optString("text")
                when {
                    body.optString("expectedScope") != auditionScope(s) -> fail(409, "audition_scope_changed")
                    body.optString("proof") != st.proof -> fail(409, "audition_proof_invalid")
                    catalogue(s).none { it.getString("id") == voice } -> fail(400, "voice_unavailable")
                    text.isBlank() || text.length > 1000 -> fail(400, "text_invalid")
                    st.auditions[id]?.status != null -> fail(409, "audition_already_submitted")
                    else -> {
                        val hash = digest("kirin-voice-audition-request-1", auditionScope(s), id, voice, text)
                        val prepared = Audition(id, hash, voice, text, grant()).also { st.auditions[id] = it }
                        envelope(s, JSONObject().put("requestId", id).put("scopeId", auditionScope(s))
                            .put("requestHash", hash).put("reviewGrant", prepared.grant)
                            .put("preview", JSONObject().put("voiceId", voice).put("text", text))
                            .put("reviewRequired", true))
                    }
                }
            }
        }
        s.route("GET", "/v1/voice-audition/archive-capabilities") { r ->
            refused(s, r, audition, archive) ?: envelope(s, JSONObject().put("archiveContractVersion", 1)
                .put("scopeId", auditionScope(s)).put("maximumActive", 10_000).put("maximumArchived", 1_000)
                .put("maximumBatch", 1_000).put("checkedSubmit", true))
        }
        s.route("POST", "/v1/voice-audition/archive-recovery-inventory") { r ->
            refused(s, r, audition, archive) ?: run {
                val body = r.json()
                if (body.optString("expectedScope") != auditionScope(s) || body.optString("proof") != state(s).proof) {
                    return@run fail(409, "audition_scope_changed")
                }
                val (snapshot, records) = inventory(s)
                envelope(s, JSONObject().put("recoveryContractVersion", 1).put("scopeId", auditionScope(s))
                    .put("snapshot", snapshot).put("records", records)
                    .put("completeDeviceHistoryVerified", false).put("migrationAllowed", false))
            }
        }
        s.route("POST", "/v1/voice-audition/archive-state-batch") { r ->
            refused(s, r, audition, archive) ?: run {
                val body = r.json()
                val st = state(s)
                if (body.optString("expectedScope") != auditionScope(s) || body.optString("proof") != st.proof) {
                    return@run fail(409, "audition_scope_changed")
                }
                val items = body.optJSONArray("items") ?: JSONArray()
                val results = JSONArray()
                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    val known = st.auditions[item.optString("requestId")]
                    if (known?.status == null || known.requestHash != item.optString("requestHash")) {
                        return@run fail(404, "audition_operation_not_found")
                    }
                    results.put(JSONObject().put("archiveContractVersion", 1).put("requestId", known.requestId)
                        .put("scopeId", auditionScope(s)).put("requestHash", known.requestHash)
                        .put("status", known.status).put("archived", known.archived))
                }
                val receipt = grant()
                val snapshot = inventory(s).first
                st.receipts[receipt] = snapshot
                envelope(s, JSONObject().put("archiveContractVersion", 1).put("scopeId", auditionScope(s))
                    .put("results", results)
                    .put("receipt", JSONObject().put("snapshot", snapshot)
                        .put("expiresAt", System.currentTimeMillis() + 600_000L).put("grant", receipt)))
            }
        }
        s.route("POST", "/v1/voice-audition/(submit|submit-checked)") { r ->
            val checked = r.group(1) == "submit-checked"
            (if (checked) refused(s, r, audition, archive) else refused(s, r, audition)) ?: run {
                val body = r.json()
                val st = state(s)
                val prepared = st.auditions[body.optString("requestId")]
                val check = body.optJSONObject("archiveCheck")
                when {
                    prepared == null || prepared.status != null -> fail(404, "audition_not_prepared")
                    body.optString("expectedScope") != auditionScope(s) || body.optString("proof") != st.proof -> fail(409, "audition_scope_changed")
                    body.optString("requestHash") != prepared.requestHash || body.optString("reviewGrant") != prepared.grant ||
                        body.optString("voiceId") != prepared.voiceId || body.optString("text") != prepared.text ||
                        !body.optBoolean("confirmed") -> fail(409, "audition_review_invalid")
                    // A checked submit must carry a receipt this service gave for the current inventory.
                    checked && check?.optJSONObject("receipt")?.let { st.receipts[it.optString("grant")] } != inventory(s).first ->
                        fail(409, "audition_recovery_changed")
                    !checked && st.auditions.values.any { it.archived } -> fail(409, "audition_archive_check_required")
                    else -> {
                        prepared.status = "running"
                        prepared.createdAt = java.time.Instant.now().toString()
                        envelope(s, operation(s, prepared))
                    }
                }
            }
        }
        // A submitted audition named by its scope and hash; it is made when it is next read, so
        // a running one is ready then.
        fun read(r: StubRequest): Audition? = state(s).auditions[r.group(1)]
            ?.takeIf { it.status != null && r.query["scope"] == auditionScope(s) && r.query["hash"] == it.requestHash }
            ?.also { if (it.status == "running") it.status = "ready" }
        fun missing() = fail(404, "audition_operation_not_found")
        s.route("GET", "/v1/voice-audition/operations/([0-9a-f-]{36})") { r ->
            refused(s, r, audition) ?: read(r)?.let { envelope(s, operation(s, it)) } ?: missing()
        }
        s.route("GET", "/v1/voice-audition/operations/([0-9a-f-]{36})/details") { r ->
            refused(s, r, audition, "X-Kirin-Voice-Audition-Details-Contract" to "1") ?: read(r)?.let {
                envelope(s, JSONObject().put("voiceAuditionDetailsContractVersion", 1).put("requestId", it.requestId)
                    .put("scopeId", auditionScope(s)).put("requestHash", it.requestHash).put("status", it.status)
                    .put("voiceId", it.voiceId))
            } ?: missing()
        }
        // The result is handed out once: after its audio is delivered the audition has expired
        // and may be archived.
        s.route("GET", "/v1/voice-audition/operations/([0-9a-f-]{36})/audio") { r ->
            refused(s, r, audition) ?: read(r)?.let { known ->
                if (known.status != "ready") return@let fail(409, "audition_not_ready")
                val bytes = StubAudio.mp3(8 + known.text.length)
                val value = JSONObject().put("voiceAuditionContractVersion", 1).put("requestId", known.requestId)
                    .put("scopeId", auditionScope(s)).put("requestHash", known.requestHash).put("audioSha256", CoreRoutes.hex(bytes))
                    .put("byteLength", bytes.size).put("contentType", "audio/mpeg")
                known.status = "expired"
                StubResponse.bytes(200, "audio/mpeg", bytes).header("Cache-Control", "no-store")
                    .header("X-Kirin-Audio-SHA256", CoreRoutes.hex(bytes))
                    .header("X-Kirin-Voice-Audition-Projection", Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(projection(s, value).toString().toByteArray(Charsets.UTF_8)))
            } ?: missing()
        }
        s.route("GET", "/v1/voice-audition/operations/([0-9a-f-]{36})/archive") { r ->
            refused(s, r, audition, archive) ?: read(r)?.let {
                if (it.status != "expired") fail(409, "audition_not_expired") else envelope(s, archiveState(s, it))
            } ?: missing()
        }
        // Only an expired audition may be archived, after the user reviewed what archive-prepare showed.
        s.route("POST", "/v1/voice-audition/(archive-prepare|archive)") { r ->
            refused(s, r, audition, archive) ?: run {
                val body = r.json()
                val st = state(s)
                val known = st.auditions[body.optString("requestId")]
                when {
                    known?.status == null || body.optString("requestHash") != known.requestHash -> missing()
                    body.optString("expectedScope") != auditionScope(s) || body.optString("proof") != st.proof -> fail(409, "audition_scope_changed")
                    known.status != "expired" -> fail(409, "audition_not_expired")
                    r.group(1) == "archive-prepare" -> if (known.archived) fail(409, "audition_already_archived") else {
                        known.archiveGrant = grant()
                        envelope(s, JSONObject().put("archiveContractVersion", 1).put("requestId", known.requestId)
                            .put("scopeId", auditionScope(s)).put("requestHash", known.requestHash)
                            .put("archiveHash", archiveHash(s, known)).put("reviewGrant", known.archiveGrant)
                            .put("preview", JSONObject().put("status", known.status).put("voiceId", known.voiceId)
                                .put("createdAt", known.createdAt))
                            .put("reviewRequired", true))
                    }
                    known.archiveGrant == null || body.optString("reviewGrant") != known.archiveGrant ||
                        body.optString("archiveHash") != archiveHash(s, known) || !body.optBoolean("confirmed") -> fail(409, "audition_archive_review_invalid")
                    else -> {
                        known.archived = true
                        envelope(s, archiveState(s, known))
                    }
                }
            }
        }
    }

    // ---- voice-assignment draft ----

    private fun assignmentScope(s: StubService) = digest("kirin-voice-assignment-scope-1", s.tenantId, s.tenantInstanceId)

    private fun authorization(s: StubService) = CoreRoutes.hex("${s.tenantInstanceId}:${s.credentialId}:${s.role}:${s.token}")

    /** The config sent, or null when it breaks the draft's rules. */
    private fun config(raw: JSONObject?): Config? {
        val cohost = raw?.optJSONObject("cohost") ?: return null
        val voiceId = if (raw.isNull("voiceId")) null else raw.opt("voiceId") as? String ?: return null
        val voiceIds = cohost.optJSONArray("voiceIds") ?: return null
        val ids = (0 until voiceIds.length()).map { voiceIds.opt(it) as? String ?: return null }
        val minutes = (cohost.opt("rotateMinutes") as? Number)?.takeIf { it is Int || it is Long }?.toInt() ?: return null
        val enabled = cohost.opt("enabled") as? Boolean ?: return null
        if (enabled && voiceId == null || ids.size > 10 || ids.toSet().size != ids.size || minutes !in 1..60) return null
        return Config(voiceId, enabled, ids, minutes)
    }

    private fun snapshot(s: StubService): JSONObject {
        val st = state(s)
        return JSONObject().put("voiceAssignmentDraftContractVersion", 2).put("scopeId", assignmentScope(s))
            .put("revision", st.draftRevision).put("config", st.draft?.json() ?: JSONObject.NULL)
            .put("configHash", st.draft?.hash() ?: JSONObject.NULL).put("active", false)
    }

    private fun installAssignment(s: StubService) {
        fun refusedDraft(r: StubRequest): StubResponse? =
            refused(s, r, "X-Kirin-Voice-Assignment-Draft-Contract" to "2")
                ?: if (r.header("X-Kirin-Expected-Authorization") != authorization(s)) fail(409, "authorization_changed") else null
        s.route("GET", "/v1/voice-assignment-draft") { r -> refusedDraft(r) ?: envelope(s, snapshot(s)) }
        s.route("POST", "/v1/voice-assignment-draft/prepare") { r ->
            refusedDraft(r) ?: run {
                val body = r.json()
                val st = state(s)
                val config = config(body.optJSONObject("config"))
                when {
                    body.optString("expectedScope") != assignmentScope(s) -> fail(409, "scope_changed")
                    body.optLong("expectedRevision", -1) != st.draftRevision -> fail(409, "revision_changed")
                    config == null -> fail(400, "config_invalid")
                    else -> {
                        val review = Review(st.draftRevision, config, System.currentTimeMillis() + 600_000L)
                        val key = grant()
                        st.reviews[key] = review
                        envelope(s, JSONObject().put("voiceAssignmentDraftContractVersion", 2).put("scopeId", assignmentScope(s))
                            .put("expectedRevision", review.revision).put("config", config.json()).put("configHash", config.hash())
                            .put("expiresAt", review.expiresAt).put("reviewGrant", key).put("reviewRequired", true)
                            .put("active", false))
                    }
                }
            }
        }
        s.route("POST", "/v1/voice-assignment-draft/save") { r ->
            refusedDraft(r) ?: run {
                val body = r.json()
                val st = state(s)
                val review = st.reviews[body.optString("reviewGrant")]
                val config = config(body.optJSONObject("config"))
                when {
                    review == null || review.expiresAt < System.currentTimeMillis() -> fail(409, "review_expired")
                    body.optString("expectedScope") != assignmentScope(s) || !body.optBoolean("confirmed") -> fail(409, "review_invalid")
                    review.revision != st.draftRevision || body.optLong("expectedRevision", -1) != st.draftRevision -> fail(409, "revision_changed")
                    config != review.config || body.optString("configHash") != review.config.hash() ||
                        body.optLong("expiresAt") != review.expiresAt -> fail(409, "review_invalid")
                    else -> {
                        st.reviews.remove(body.optString("reviewGrant"))
                        st.draftRevision += 1
                        st.draft = review.config
                        envelope(s, snapshot(s))
                    }
                }
            }
        }
    }
}
