/*
 * Registers HTTP handlers on a StubService that keep all their data in one State object, held in
 * the service's "replies" area. Each handler first runs refused, which checks the contract headers
 * and the expected tenant instance. Several flows are two-step. A prepare call returns a random
 * 32-byte hex grant tied to a revision or request id and to a digest of canonical JSON. The
 * matching save, submit, confirm or archive call must echo those values before any state changes,
 * and most of these calls discard the grant once used. Task-space writes and automatic popup
 * starts keep their request ids, so a repeat with the same hash replays the stored result and a
 * different hash is refused. Popup handlers call tick first, so automatic turns that are already
 * due are dispatched before the request is answered.
 */
package com.dorvinix.live.stub

// Stands in for the service's reply, popup and draft calls: the keyword-reply
// draft, the rehearsal reply previews (audio made by StubAudio), the instance library's product and
// script pages with their proof, the twelve task spaces and the rehearsals they can be linked to,
// product popups through a fixture adapter (no live platform), and AI product-script drafts, whose
// candidates are composed from the product's facts and the prompt. Generating a draft is a charged
// step: unpaid, the request is recorded as failed and refused with 402.
// Rehearsals (sessions) are seeded by tests with addSession; the director desk would run them.

import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ReplyRoutes {
    /** A rehearsal the task spaces can be linked to; status ready, paused, running or stopped. */
    class Session(
        val id: String,
        val title: String,
        val platform: String,
        val scriptId: String,
        val scriptRevision: Int,
        val productId: String?,
        val productRevision: Int?,
    ) {
        var contentRevision = 1
        var status = "ready"
    }

    private class Preview(val id: String, val createdAt: String, val audio: ByteArray, val text: String?)

    private class Space(val position: Int) {
        var id: String? = null
        var revision = 0L
        var alias: String? = null
        var platform: String? = null
        var binding: JSONObject? = null
        val receipts = LinkedHashMap<String, JSONObject>()
    }

    private class Grant(val key: String, val expiresAt: Long, val value: JSONObject? = null)

    private class State {
        // Keyword-reply draft.
        var policyRevision = 0L
        var policy: JSONObject? = null
        var policyHash: String? = null
        val policyGrants = HashMap<String, Grant>()
        // Reply previews, newest last.
        val previews = mutableListOf<Preview>()
        // Task spaces and rehearsals.
        val sessions = LinkedHashMap<String, Session>()
        val spaces = (1..12).map(::Space)
        // Product popups.
        var plan: JSONObject? = null
        val attempts = mutableListOf<JSONObject>()
        var autoState = "stopped"
        var autoPlan: String? = null
        var autoNext: Long? = null
        val autoOperations = LinkedHashMap<String, JSONObject>()
        // Product drafts.
        val prepared = HashMap<String, JSONObject>()
        val tasks = LinkedHashMap<String, JSONObject>()
        val archived = HashSet<String>()
        val confirmGrants = HashMap<String, Grant>()
        val archiveGrants = HashMap<String, Grant>()
        val batchGrants = HashMap<String, Grant>()
    }

    private fun state(s: StubService) = s.area("replies") { State() }

    // ---- seeds for tests ----

    /** A rehearsal reply the service has made; its audio is a few silent MPEG frames. */
    fun addPreview(s: StubService, text: String?): String = synchronized(s.lock) {
        val id = UUID.randomUUID().toString()
        val created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        state(s).previews += Preview(id, created, StubAudio.mp3(4 + (text?.length ?: 0) % 8), text)
        id
    }

    /** A rehearsal of a new script (and optionally a product), ready to start. */
    fun addSession(s: StubService, title: String, platform: String = "douyin", product: JSONObject? = null): Session {
        val script = s.addScript(title, "$title 的讲稿。")
        return synchronized(s.lock) {
            Session(UUID.randomUUID().toString(), title, platform, script.getString("id"), script.getInt("revision"),
                product?.getString("id"), product?.getInt("revision")).also { state(s).sessions[it.id] = it }
        }
    }

    /** Links [session] to task space [position] under [alias], as a save and a bind through the calls would. */
    fun placeSession(s: StubService, position: Int, alias: String, session: Session) = synchronized(s.lock) {
        val space = state(s).spaces[position - 1]
        space.id = space.id ?: UUID.randomUUID().toString()
        space.alias = alias
        space.platform = session.platform
        space.binding = binding(session)
        space.revision += 2
    }

    fun install(s: StubService) {
        s.capabilities["taskSpaceContractVersion"] = 1
        installKeywordDraft(s)
        installPreviews(s)
        installLibrary(s)
        installTaskSpaces(s)
        installPopups(s)
        installProductDrafts(s)
    }

    // ---- shared helpers ----

    private val random = SecureRandom()

    private fun grant(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }



    /**
     * Compact JSON of [value]: object keys sorted (the product-draft and customer-route digests) or in their given order
     * (keyword policies, popup and task-space request hashes). Integers only.
     */
    fun canon(value: Any?, sorted: Boolean): String = StringBuilder().also { write(value, sorted, it) }.toString()

    private fun write(value: Any?, sorted: Boolean, out: StringBuilder) {
        when (value) {
            null, JSONObject.NULL -> out.append("null")
            is Boolean, is Int, is Long -> out.append(value.toString())
            is String -> {
                out.append('"')
                for (c in value) out.append(when {
                    c == '"' -> "\\\""
                    c == '\\' -> "\\\\"
                    c == '\n' -> "\\n"
                    c == '\r' -> "\\r"
                    c == '\t' -> "\\t"
                    sorted && c == '\b' -> "\\b"
                    sorted && c == '\u000c' -> "\\f"
                    c.code < 0x20 -> "\\u%04x".format(c.code)
                    else -> c.toString()
                })
                out.append('"')
            }
            is JSONArray -> write((0 until value.length()).map { value.get(it) }, sorted, out)
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { i, item -> if (i > 0) out.append(','); write(item, sorted, out) }
                out.append(']')
            }
            is JSONObject -> write(value.keys().asSequence().associateWith { value.get(it) }, sorted, out)
            is Map<*, *> -> {
                val keys = value.keys.map { it as String }.let { if (sorted) it.sorted() else it }
                out.append('{')
                keys.forEachIndexed { i, key ->
                    if (i > 0) out.append(',')
                    write(key, sorted, out); out.append(':'); write(value[key], sorted, out)
                }
                out.append('}')
            }
            else -> throw IllegalArgumentException("not canonical: ${value.javaClass}")
        }
    }

    /** The product-draft digest: sha of the sorted canonical form. */
    private fun digest(value: Any?) = CoreRoutes.hex(canon(value, true))

    private fun JSONObject.str(key: String): String? = if (isNull(key)) null else opt(key) as? String
    private fun JSONObject.int(key: String): Long? = (opt(key) as? Number)?.takeIf { it is Int || it is Long }?.toLong()
    private fun nul(value: Any?): Any = value ?: JSONObject.NULL

    private fun ok(value: JSONObject, status: Int = 200) = StubResponse.json(status, value).header("Cache-Control", "no-store")
    private fun fail(status: Int, code: String) = StubResponse.error(status, code, "请求未被接受：$code")

    private fun identity(s: StubService) = JSONObject().put("tenantId", s.tenantId)
        .put("tenantInstanceId", s.tenantInstanceId).put("credentialId", s.credentialId).put("role", s.role)

    private fun envelope(s: StubService, value: JSONObject) = ok(JSONObject()
        .put("tenantProjectionContractVersion", 1).put("identity", identity(s)).put("value", value))

    /** Null when the caller names this instance and every contract header it must send is 1 (or as given). */
    private fun refused(s: StubService, r: StubRequest, vararg contracts: Pair<String, String>): StubResponse? {
        for ((name, version) in contracts) if (r.header(name) != version) return fail(400, "unsupported_contract")
        if (r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) return fail(409, "tenant_instance_changed")
        return null
    }

    private fun writer(s: StubService) = s.role in setOf("owner", "operator")

    // ---- keyword-reply draft ----

    private fun policyScope(s: StubService) = CoreRoutes.hex(canon(listOf("kirin-reply-policy-scope-1", s.tenantId, s.tenantInstanceId), false))

    /** The policy in its fixed key order, or null when it breaks a rule (keyword, reply, match, priority, ids). */
    private fun policy(raw: Any?): JSONObject? {
        val o = raw as? JSONObject ?: return null
        val only = o.opt("keywordOnly") as? Boolean ?: return null
        val rules = o.opt("rules") as? JSONArray ?: return null
        if (o.length() != 2 || rules.length() > 100) return null
        val out = JSONArray()
        val ids = HashSet<String>()
        for (i in 0 until rules.length()) {
            val r = rules.opt(i) as? JSONObject ?: return null
            val id = r.str("id"); val keyword = r.str("keyword"); val match = r.str("match"); val text = r.str("text")
            val priority = r.int("priority")
            fun fine(v: String?, max: Int) = v != null && v.isNotBlank() && v == v.trim() && v.length <= max && v.none { it.code < 0x20 || it.code == 0x7f }
            if (r.length() != 5 || !fine(id, 100) || !fine(keyword, 200) || !fine(text, 1200) || !ids.add(id!!) ||
                match !in setOf("contains", "exact", "startsWith", "endsWith") || priority == null || priority !in 0..1000) return null
            out.put(JSONObject().put("id", id).put("keyword", keyword).put("match", match).put("priority", priority.toInt()).put("text", text))
        }
        return JSONObject().put("keywordOnly", only).put("rules", out)
    }

    private fun installKeywordDraft(s: StubService) {
        val contracts = arrayOf("X-Kirin-Tenant-Projection-Contract" to "1", "X-Kirin-Reply-Policy-Draft-Contract" to "1")
        fun snapshot(st: State) = JSONObject().put("policyDraftContractVersion", 1).put("scopeId", policyScope(s))
            .put("revision", st.policyRevision).put("policy", nul(st.policy)).put("policyHash", nul(st.policyHash)).put("active", false)
        s.route("GET", "/v1/reply-policy-draft") { r ->
            refused(s, r, *contracts) ?: envelope(s, snapshot(state(s)))
        }
        s.route("POST", "/v1/reply-policy-draft/prepare") { r ->
            refused(s, r, *contracts) ?: run {
                val st = state(s); val body = r.json()
                if (!writer(s)) return@run fail(403, "reply_policy_forbidden")
                if (body.str("expectedScope") != policyScope(s) || body.int("expectedRevision") != st.policyRevision) return@run fail(409, "reply_policy_draft_conflict")
                val policy = policy(body.opt("policy")) ?: return@run fail(400, "reply_policy_invalid")
                val hash = CoreRoutes.hex(canon(policy, false))
                val grant = grant()
                val expires = System.currentTimeMillis() + 10 * 60_000
                st.policyGrants[grant] = Grant("${st.policyRevision}:$hash", expires)
                envelope(s, JSONObject().put("policyDraftContractVersion", 1).put("scopeId", policyScope(s))
                    .put("expectedRevision", st.policyRevision).put("policy", policy).put("policyHash", hash)
                    .put("expiresAt", expires).put("reviewGrant", grant).put("reviewRequired", true).put("active", false))
            }
        }
        s.route("POST", "/v1/reply-policy-draft/save") { r ->
            refused(s, r, *contracts) ?: run {
                val st = state(s); val body = r.json()
                val policy = policy(body.opt("policy")) ?: return@run fail(400, "reply_policy_invalid")
                val hash = CoreRoutes.hex(canon(policy, false))
                val grant = st.policyGrants[body.str("reviewGrant")]
                if (body.opt("confirmed") != true || grant == null || grant.expiresAt < System.currentTimeMillis() ||
                    body.int("expiresAt") != grant.expiresAt || body.str("policyHash") != hash ||
                    grant.key != "${body.int("expectedRevision")}:$hash") return@run fail(409, "reply_policy_review_required")
                if (body.str("expectedScope") != policyScope(s) || body.int("expectedRevision") != st.policyRevision) return@run fail(409, "reply_policy_draft_conflict")
                st.policyGrants.remove(body.str("reviewGrant"))
                st.policy = policy; st.policyHash = hash; st.policyRevision += 1
                envelope(s, snapshot(st))
            }
        }
    }

    // ---- reply previews ----

    private fun installPreviews(s: StubService) {
        fun flags(o: JSONObject) = o.put("authenticatedRoom", false).put("liveDelivered", false).put("audienceHeard", false)
        fun find(st: State, id: String) = st.previews.firstOrNull { it.id == id }
        s.route("GET", "/v1/reply-preview/items") { r ->
            refused(s, r, "X-Kirin-Preview-Contract" to "1") ?: run {
                val items = JSONArray()
                state(s).previews.takeLast(12).reversed().forEach {
                    items.put(JSONObject().put("id", it.id).put("createdAt", it.createdAt)
                        .put("audioBytes", it.audio.size).put("audioSha256", CoreRoutes.hex(it.audio)))
                }
                ok(flags(JSONObject().put("previewContractVersion", 1).put("identity", identity(s)).put("items", items)))
            }
        }
        s.route("GET", "/v1/reply-preview/audio/([0-9a-f-]{36})") { r ->
            refused(s, r, "X-Kirin-Preview-Contract" to "1") ?: run {
                val item = find(state(s), r.group(1)) ?: return@run fail(404, "preview_not_found")
                StubResponse.bytes(200, "audio/mpeg", item.audio.copyOf()).header("Cache-Control", "no-store")
                    .header("X-Kirin-Preview-Contract", "1").header("X-Kirin-Audio-Bytes", item.audio.size.toString())
                    .header("X-Kirin-Audio-SHA256", CoreRoutes.hex(item.audio))
            }
        }
        s.route("GET", "/v1/reply-preview/text/([0-9a-f-]{36})") { r ->
            refused(s, r, "X-Kirin-Preview-Contract" to "1", "X-Kirin-Preview-Text-Contract" to "1") ?: run {
                val item = find(state(s), r.group(1))
                val text = item?.text ?: return@run fail(404, "preview_text_not_found")
                ok(flags(JSONObject().put("previewTextContractVersion", 1).put("identity", identity(s)).put("id", item.id)
                    .put("text", text).put("textSha256", CoreRoutes.hex(text)).put("audioSha256", CoreRoutes.hex(item.audio))))
            }
        }
    }

    // ---- instance library (product and script pages, proof) ----

    private fun collection(s: StubService, name: String) = if (name == "scripts") s.scripts else s.products

    private fun libraryItem(name: String, item: JSONObject): JSONObject = if (name == "products") {
        JSONObject().put("id", item.getString("id")).put("revision", item.getInt("revision")).put("name", item.getString("name"))
    } else {
        JSONObject().put("id", item.getString("id")).put("revision", item.getInt("revision")).put("title", item.getString("title"))
            .put("platform", item.optString("platform", "douyin")).put("scenario", item.optString("scenario", "ecommerce"))
            .put("productId", item.opt("productId") ?: JSONObject.NULL)
    }

    /** The collection's state for this instance: proofs and cursors carry it, so a change shows. */
    private fun librarySnapshot(s: StubService, name: String) =
        digest(listOf(s.tenantInstanceId, name, collection(s, name).map { libraryItem(name, it) }))

    /** True when [proof] ("products.<snapshot>") still matches its collection. */
    fun proofValid(s: StubService, proof: String?, name: String = "products") =
        proof == "$name.${librarySnapshot(s, name)}"

    private fun installLibrary(s: StubService) {
        val contracts = arrayOf("X-Kirin-Instance-Library-Contract" to "2", "X-Kirin-Tenant-Projection-Contract" to "1")
        s.route("GET", "/v1/instance-library/(scripts|products)") { r ->
            refused(s, r, *contracts) ?: run {
                val name = r.group(1)
                val snapshot = librarySnapshot(s, name)
                val cursor = r.query["cursor"]
                val offset = if (cursor == null) 0 else {
                    val m = Regex("o([0-9]{1,6})\\.([0-9a-f]{64})").matchEntire(cursor) ?: return@run fail(400, "library_cursor_invalid")
                    if (m.groupValues[2] != snapshot) return@run fail(409, "library_changed")
                    m.groupValues[1].toInt()
                }
                val all = collection(s, name)
                if (offset > all.size) return@run fail(400, "library_cursor_invalid")
                val page = all.subList(offset, minOf(all.size, offset + 20))
                val next = offset + page.size
                envelope(s, JSONObject().put("instanceLibraryContractVersion", 2).put("collection", name)
                    .put("items", JSONArray(page.map { libraryItem(name, it) }))
                    .put("continuation", if (next < all.size) "o$next.$snapshot" else JSONObject.NULL)
                    .put("proof", "$name.$snapshot"))
            }
        }
        s.route("GET", "/v1/instance-library/revalidate") { r ->
            refused(s, r, *contracts) ?: run {
                val name = r.query["proof"]?.substringBefore('.')
                if (name !in setOf("scripts", "products") || !proofValid(s, r.query["proof"], name!!)) return@run fail(409, "library_changed")
                envelope(s, JSONObject().put("instanceLibraryRevalidationContractVersion", 1).put("collection", name).put("valid", true))
            }
        }
    }

    // ---- task spaces ----

    private fun binding(session: Session) = JSONObject().put("sessionId", session.id).put("contentRevision", session.contentRevision)
        .put("assignmentEpoch", UUID.randomUUID().toString()).put("platform", session.platform)
        .put("scriptId", session.scriptId).put("scriptRevision", session.scriptRevision)
        .put("productId", nul(session.productId)).put("productRevision", nul(session.productRevision))

    private fun task(st: State, binding: JSONObject): JSONObject {
        val session = st.sessions[binding.getString("sessionId")]
        val task = JSONObject().put("completed", 0).put("queued", 0).put("eventCount", 0)
        return if (session == null) {
            task.put("status", "missing").put("bindingStatus", "session_missing").put("currentContentRevision", JSONObject.NULL)
        } else {
            task.put("status", session.status).put("currentContentRevision", session.contentRevision)
                .put("bindingStatus", if (session.contentRevision == binding.getInt("contentRevision")) "current" else "content_changed")
        }
    }

    private fun space(st: State, sp: Space) = JSONObject().put("position", sp.position).put("id", nul(sp.id)).put("revision", sp.revision)
        .put("profile", if (sp.alias == null) JSONObject.NULL else JSONObject().put("alias", sp.alias).put("platform", sp.platform))
        .put("binding", nul(sp.binding)).put("task", sp.binding?.let { task(st, it) } ?: JSONObject.NULL)
        .put("authorization", JSONObject().put("status", "not_authorized").put("subject", JSONObject.NULL))
        .put("platformConnected", false)

    /** The session's space when it is linked with its current content. */
    private fun currentSpace(st: State, sessionId: String?) = st.spaces.firstOrNull {
        it.binding?.getString("sessionId") == sessionId && it.binding?.let { b -> task(st, b).getString("bindingStatus") } == "current"
    }

    private fun candidates(st: State): List<JSONObject> = st.sessions.values
        .filter { it.status in setOf("ready", "paused") && st.spaces.none { sp -> sp.binding?.getString("sessionId") == it.id } }
        .map {
            JSONObject().put("sessionId", it.id).put("contentRevision", it.contentRevision).put("platform", it.platform)
                .put("scriptId", it.scriptId).put("scriptRevision", it.scriptRevision).put("productId", nul(it.productId))
                .put("productRevision", nul(it.productRevision)).put("title", it.title).put("status", it.status)
        }

    private val spaceContracts = arrayOf("X-Kirin-Tenant-Projection-Contract" to "1", "X-Kirin-Task-Space-Contract" to "1")

    private fun installTaskSpaces(s: StubService) {
        s.route("GET", "/v1/task-spaces") { r ->
            refused(s, r, *spaceContracts) ?: run {
                val st = state(s)
                envelope(s, JSONObject().put("taskSpaceContractVersion", 1)
                    .put("limits", JSONObject().put("positions", 12).put("receiptsPerPosition", 16))
                    .put("items", JSONArray(st.spaces.map { space(st, it) })).put("platformConnected", false)
                    .put("deviceConcurrentPlayback", "not_verified"))
            }
        }
        s.route("GET", "/v1/task-spaces/candidates") { r ->
            refused(s, r, *spaceContracts, "X-Kirin-Task-Space-Candidate-Contract" to "1") ?: run {
                val all = candidates(state(s))
                val snapshot = digest(all)
                val offset = r.query["offset"]?.toIntOrNull() ?: 0
                if (r.query["offset"] != null && r.query["snapshot"] != snapshot) return@run fail(409, "task_candidates_changed")
                if (offset > all.size) return@run fail(400, "task_candidates_invalid")
                val next = minOf(all.size, offset + 50)
                envelope(s, JSONObject().put("taskSpaceCandidateContractVersion", 1)
                    .put("items", JSONArray(all.subList(offset, next))).put("nextOffset", if (next < all.size) next else JSONObject.NULL)
                    .put("snapshot", snapshot).put("platformConnected", false))
            }
        }
        s.route("GET", "/v1/task-spaces/([1-9]|1[0-2])/operations/([0-9a-f-]{36})") { r ->
            refused(s, r, *spaceContracts) ?: run {
                val st = state(s)
                val sp = st.spaces[r.group(1).toInt() - 1]
                val operation = sp.receipts[r.group(2)] ?: return@run fail(404, "task_space_operation_not_found")
                envelope(s, JSONObject().put("operation", operation).put("space", space(st, sp)))
            }
        }
        s.route("PUT", "/v1/task-spaces/([1-9]|1[0-2])") { r -> spaceChange(s, r, "save") }
        s.route("POST", "/v1/task-spaces/([1-9]|1[0-2])/bind") { r -> spaceChange(s, r, "bind") }
    }

    private fun spaceChange(s: StubService, r: StubRequest, kind: String): StubResponse {
        refused(s, r, *spaceContracts)?.let { return it }
        if (!writer(s)) return fail(403, "task_space_forbidden")
        val st = state(s)
        val sp = st.spaces[r.group(1).toInt() - 1]
        val body = r.json()
        val requestId = body.str("requestId") ?: return fail(400, "task_space_request_invalid")
        val hash = CoreRoutes.hex(canon(linkedMapOf<String, Any?>("position" to sp.position, "kind" to kind) +
            body.keys().asSequence().associateWith { body.get(it) }, false))
        sp.receipts[requestId]?.let { old ->
            return if (old.getString("requestHash") == hash) envelope(s, JSONObject().put("operation", old).put("space", space(st, sp)).put("replayed", true))
            else fail(409, "task_space_request_reused")
        }
        if (body.opt("acknowledgeUnverified") != true) return fail(400, "task_space_acknowledgement_required")
        if (body.int("expectedRevision") != sp.revision || sp.binding != null) return fail(409, "task_space_conflict")
        var epoch: String? = null
        if (kind == "save") {
            val alias = body.str("alias"); val platform = body.str("platform")
            if (alias.isNullOrBlank() || alias.length > 80 || alias != alias.trim() || platform == null ||
                platform !in setOf("douyin", "channels", "kuaishou", "xiaohongshu", "jd", "meituan", "pinduoduo", "taobao", "baidu", "alipay", "bilibili", "tiktok")) return fail(400, "task_space_request_invalid")
            sp.alias = alias; sp.platform = platform
            sp.id = sp.id ?: UUID.randomUUID().toString()
        } else {
            val session = st.sessions[body.str("sessionId")]
            if (!body.isNull("expectedBindingEpoch") || session == null || sp.alias == null) return fail(409, "task_space_conflict")
            if (session.status !in setOf("ready", "paused") || session.contentRevision.toLong() != body.int("expectedContentRevision") ||
                session.platform != sp.platform || st.spaces.any { it.binding?.getString("sessionId") == session.id }) return fail(409, "task_space_session_unavailable")
            sp.binding = binding(session)
            epoch = sp.binding!!.getString("assignmentEpoch")
        }
        sp.revision += 1
        val operation = JSONObject().put("requestId", requestId).put("kind", kind).put("requestHash", hash).put("revision", sp.revision)
            .put("appliedAt", System.currentTimeMillis()).put("assignmentEpoch", nul(epoch))
        sp.receipts[requestId] = operation
        while (sp.receipts.size > 16) sp.receipts.remove(sp.receipts.keys.first())
        return envelope(s, JSONObject().put("operation", operation).put("space", space(st, sp)))
    }

    // ---- product popups (fixture adapter) ----

    private val popupContracts = arrayOf("X-Kirin-Tenant-Projection-Contract" to "1", "X-Kirin-Product-Popup-Contract" to "1",
        "X-Kirin-Popup-Automatic-Contract" to "1")

    private fun now() = System.currentTimeMillis()

    /** Sends the plan's next product through the fixture adapter and moves the plan on. */
    private fun dispatch(s: StubService, st: State, plan: JSONObject, requestId: String, requestHash: String): JSONObject {
        val products = plan.getJSONArray("products")
        val product = products.getJSONObject(plan.getInt("nextIndex"))
        val session = plan.getString("sessionId")
        val at = now()
        val attempt = JSONObject().put("id", requestId).put("requestHash", requestHash).put("planId", plan.getString("id"))
            .put("planRevision", plan.getLong("revision")).put("generation", plan.getString("generation")).put("sessionId", session)
            .put("contentRevision", plan.getInt("contentRevision")).put("platform", plan.getString("platform"))
            .put("productId", product.getString("productId")).put("productRevision", product.getInt("revision"))
            .put("roomId", "fixture-room-${session.take(8)}").put("connectionEpoch", "fixture-${plan.getString("generation").take(8)}")
            .put("bindingId", currentSpace(st, session)?.binding?.getString("assignmentEpoch") ?: "fixture-binding")
            .put("remoteProductId", "fixture-${product.getString("productId").take(8)}").put("verificationMode", "fixture")
            .put("dispatchedAt", at).put("status", "platform_confirmed").put("reason", JSONObject.NULL)
            .put("audienceVisibility", "not_verified")
        val proof = JSONObject()
        for (key in listOf("id", "sessionId", "contentRevision", "platform", "productId", "productRevision", "roomId",
            "connectionEpoch", "bindingId", "remoteProductId", "verificationMode", "dispatchedAt")) proof.put(key, attempt.get(key))
        attempt.put("proof", proof.put("receiptId", "fixture-receipt-${requestId.take(8)}").put("verifiedAt", at))
        st.attempts += attempt
        while (st.attempts.size > 128) st.attempts.removeAt(0)
        val next = if (plan.getString("order") == "random") random.nextInt(products.length()) else (plan.getInt("nextIndex") + 1) % products.length()
        plan.put("nextIndex", next).put("nextEligibleAt", at + plan.getLong("intervalSeconds") * 1000)
        return attempt
    }

    /** Runs the automatic rotation's turns that fell due since the last call. */
    private fun tick(s: StubService, st: State) {
        val plan = st.plan
        while (st.autoState == "waiting" && (st.autoNext ?: Long.MAX_VALUE) <= now()) {
            if (plan == null || plan.getString("status") != "enabled" || currentSpace(st, plan.getString("sessionId")) == null) {
                st.autoState = "stopped"; st.autoPlan = null; st.autoNext = null
                return
            }
            val id = UUID.randomUUID().toString()
            dispatch(s, st, plan, id, CoreRoutes.hex("automatic:$id"))
            st.autoNext = st.autoNext!! + plan.getLong("intervalSeconds") * 1000
        }
    }

    private fun automatic(st: State) = JSONObject().put("automaticProductPopupContractVersion", 1).put("originalLookupContractVersion", 1)
        .put("state", st.autoState).put("planId", nul(st.autoPlan)).put("nextAt", nul(st.autoNext)).put("reason", JSONObject.NULL)
        .put("audienceVisibility", "not_verified")

    private fun popupStatus(st: State): JSONObject {
        val plan = st.plan
        val preview = plan?.let {
            val product = it.getJSONArray("products").getJSONObject(it.getInt("nextIndex"))
            JSONObject().put("planId", it.getString("id")).put("planRevision", it.getLong("revision")).put("sessionId", it.getString("sessionId"))
                .put("contentRevision", it.getInt("contentRevision")).put("platform", it.getString("platform"))
                .put("productId", product.getString("productId")).put("revision", product.getInt("revision"))
                .put("eligible", it.getString("status") == "enabled" && it.getLong("nextEligibleAt") <= now() && st.autoState != "executing")
                .put("nextEligibleAt", it.getLong("nextEligibleAt"))
        }
        return JSONObject().put("productPopupContractVersion", 1).put("plan", nul(plan)).put("preview", nul(preview))
            .put("attempts", JSONArray(st.attempts)).put("transportInFlight", false)
            .put("connection", "requires_current_scene_verification").put("verificationMode", "fixture")
            .put("audienceVisibility", "not_verified")
    }

    private fun installPopups(s: StubService) {
        fun popup(method: String, path: String, handler: (State, StubRequest) -> StubResponse) = s.route(method, path) { r ->
            refused(s, r, *popupContracts) ?: state(s).let { st -> tick(s, st); handler(st, r) }
        }
        popup("GET", "/v1/product-popup/status") { st, _ -> envelope(s, popupStatus(st)) }
        popup("GET", "/v1/product-popup/automatic/status") { st, _ -> envelope(s, automatic(st)) }
        popup("GET", "/v1/product-popup/attempts/([0-9a-f-]{36})") { st, r ->
            st.attempts.firstOrNull { it.getString("id") == r.group(1) }?.let { envelope(s, JSONObject().put("attempt", it)) }
                ?: fail(404, "popup_attempt_not_found")
        }
        popup("GET", "/v1/product-popup/automatic/operations/([0-9a-f-]{36})") { st, r ->
            st.autoOperations[r.group(1)]?.let { op ->
                envelope(s, JSONObject(op.toString()).put("state", if (st.autoPlan == op.getString("planId")) st.autoState else "stopped"))
            } ?: fail(404, "popup_operation_not_found")
        }
        popup("PUT", "/v1/product-popup/plan") { st, r ->
            val body = r.json()
            val old = st.plan
            val session = st.sessions[body.str("sessionId")]
            val products = body.optJSONArray("products")
            val requestId = body.str("requestId")
            val interval = body.int("intervalSeconds")
            when {
                !writer(s) -> fail(403, "popup_forbidden")
                body.opt("confirmed") != true || requestId == null || products == null || products.length() !in 1..20 ||
                    body.str("order") !in setOf("sequence", "random") || interval == null || interval !in 30..3600 -> fail(400, "popup_request_invalid")
                body.int("expectedRevision") != (old?.getLong("revision") ?: 0L) -> fail(409, "popup_plan_conflict")
                session == null || currentSpace(st, session.id) == null || session.contentRevision.toLong() != body.int("expectedContentRevision") ->
                    fail(409, "popup_scene_not_current")
                (0 until products.length()).map { products.getJSONObject(it).str("productId") }.toSet().size != products.length() ||
                    (0 until products.length()).any { i ->
                        val p = products.getJSONObject(i)
                        s.products.none { it.getString("id") == p.str("productId") && it.getInt("revision").toLong() == p.int("revision") }
                    } -> fail(409, "popup_product_changed")
                else -> {
                    val plan = JSONObject().put("id", old?.getString("id") ?: UUID.randomUUID().toString())
                        .put("revision", (old?.getLong("revision") ?: 0L) + 1).put("sessionId", session.id)
                        .put("contentRevision", session.contentRevision).put("platform", session.platform)
                        .put("products", JSONArray((0 until products.length()).map { i ->
                            val p = products.getJSONObject(i)
                            JSONObject().put("productId", p.getString("productId")).put("revision", p.getInt("revision"))
                        })).put("order", body.getString("order")).put("intervalSeconds", interval).put("confirmed", true)
                        .put("status", "disabled").put("reason", JSONObject.NULL).put("generation", UUID.randomUUID().toString())
                        .put("nextIndex", 0).put("nextEligibleAt", now()).put("lastRequestId", requestId)
                        .put("lastRequestHash", CoreRoutes.hex(r.body))
                    st.plan = plan
                    st.autoState = "stopped"; st.autoPlan = null; st.autoNext = null
                    envelope(s, JSONObject().put("plan", plan))
                }
            }
        }
        for (action in listOf("enable", "disable")) popup("POST", "/v1/product-popup/$action") { st, r ->
            val body = r.json()
            val plan = st.plan
            when {
                !writer(s) -> fail(403, "popup_forbidden")
                body.opt("confirmed") != true || body.str("requestId") == null -> fail(400, "popup_request_invalid")
                plan == null || body.str("planId") != plan.getString("id") || body.int("expectedRevision") != plan.getLong("revision") ->
                    fail(409, "popup_plan_conflict")
                action == "enable" && st.sessions[plan.getString("sessionId")]?.status != "running" -> fail(409, "popup_scene_not_running")
                action == "enable" && currentSpace(st, plan.getString("sessionId")) == null -> fail(409, "popup_scene_not_current")
                else -> {
                    plan.put("status", if (action == "enable") "enabled" else "disabled").put("revision", plan.getLong("revision") + 1)
                        .put("lastRequestId", body.getString("requestId"))
                        .put("lastRequestHash", CoreRoutes.hex("{\"action\":\"$action\"," + String(r.body, Charsets.UTF_8).drop(1)))
                    if (action == "enable") plan.put("nextEligibleAt", now())
                    else { st.autoState = "stopped"; st.autoPlan = null; st.autoNext = null }
                    envelope(s, JSONObject().put("plan", plan))
                }
            }
        }
        popup("POST", "/v1/product-popup/automatic/start") { st, r ->
            val body = r.json()
            val plan = st.plan
            val requestId = body.str("requestId")
            val replay = st.autoOperations[requestId]
            when {
                !writer(s) -> fail(403, "popup_forbidden")
                replay != null -> if (replay.getString("requestHash") == CoreRoutes.hex(r.body)) envelope(s, automatic(st).put("replayed", true))
                    else fail(409, "popup_request_reused")
                body.opt("confirmed") != true || requestId == null -> fail(400, "popup_request_invalid")
                plan == null || body.str("planId") != plan.getString("id") || body.int("expectedRevision") != plan.getLong("revision") ->
                    fail(409, "popup_plan_conflict")
                plan.getString("status") != "enabled" || st.autoState != "stopped" -> fail(409, "popup_automatic_unavailable")
                else -> {
                    st.autoState = "waiting"; st.autoPlan = plan.getString("id")
                    st.autoNext = now() + plan.getLong("intervalSeconds") * 1000
                    st.autoOperations[requestId] = JSONObject().put("automaticProductPopupContractVersion", 1).put("requestId", requestId)
                        .put("requestHash", CoreRoutes.hex(r.body)).put("planId", plan.getString("id")).put("state", "waiting")
                        .put("audienceVisibility", "not_verified")
                    envelope(s, automatic(st).put("replayed", false))
                }
            }
        }
        popup("POST", "/v1/product-popup/execute") { st, r ->
            val body = r.json()
            val plan = st.plan
            val requestId = body.str("requestId")
            val product = plan?.getJSONArray("products")?.getJSONObject(plan.getInt("nextIndex"))
            when {
                !writer(s) -> fail(403, "popup_forbidden")
                requestId != null && st.attempts.any { it.getString("id") == requestId } ->
                    envelope(s, JSONObject().put("attempt", st.attempts.first { it.getString("id") == requestId }))
                body.opt("confirmed") != true || requestId == null -> fail(400, "popup_request_invalid")
                plan == null || product == null || body.str("planId") != plan.getString("id") || body.int("expectedRevision") != plan.getLong("revision") ||
                    body.str("sessionId") != plan.getString("sessionId") || body.int("expectedContentRevision") != plan.getLong("contentRevision") ||
                    body.str("productId") != product.getString("productId") || body.int("productRevision") != product.getLong("revision") ->
                    fail(409, "popup_plan_conflict")
                plan.getString("status") != "enabled" || plan.getLong("nextEligibleAt") > now() || currentSpace(st, plan.getString("sessionId")) == null ->
                    fail(409, "popup_not_eligible")
                else -> envelope(s, JSONObject().put("attempt", dispatch(s, st, plan, requestId, CoreRoutes.hex(r.body))))
            }
        }
    }

    // ---- AI product-script drafts ----

    private fun draftScope(s: StubService) = digest(listOf("kirin-generalization-scope-1", s.tenantId, s.tenantInstanceId))

    private val draftContracts = arrayOf("X-Kirin-Product-Draft-Contract" to "1", "X-Kirin-Instance-Library-Contract" to "2",
        "X-Kirin-Tenant-Projection-Contract" to "1")

    private fun taskOf(st: State, body: JSONObject, scope: String): JSONObject? =
        st.tasks[body.str("requestId")]?.takeIf { body.str("expectedScope") == scope && it.getString("requestHash") == body.str("requestHash") }

    private fun row(task: JSONObject, archived: Boolean, vararg keys: String) = JSONObject().also { out ->
        keys.forEach { out.put(it, task.get(it)) }
        out.put("archived", archived)
    }

    /** The candidates: each names the product, the prompt's lines and the facts, with forbidden words masked. */
    private fun variants(prepared: JSONObject): JSONArray {
        val request = prepared.getJSONObject("request")
        val preview = prepared.getJSONObject("preview")
        val name = preview.str("productName") ?: "本品"
        val facts = preview.getString("facts")
        val style = request.getString("style")
        val words = request.getJSONArray("forbiddenWords").let { a -> (0 until a.length()).map { a.getString(it) } }
        val openings = listOf("大家好，今天给大家介绍", "欢迎来到直播间，这一款是", "各位朋友，接下来看看")
        return JSONArray((0 until request.getInt("variantCount")).map { i ->
            var text = "${openings[i]}$name。\n" + request.getString("prompt") + "\n" +
                (if (facts.isBlank()) "（未提供事实：以下只是通用框架，请补充核实后的资料。）" else "资料：$facts") +
                (if (style.isBlank()) "" else "\n风格：$style")
            words.forEach { text = text.replace(it, "＊".repeat(it.length)) }
            text
        })
    }

    private fun installProductDrafts(s: StubService) {
        fun draft(method: String, path: String, handler: (State, String, StubRequest) -> StubResponse) = s.route(method, path) { r ->
            refused(s, r, *draftContracts) ?: handler(state(s), draftScope(s), r)
        }
        draft("GET", "/v1/product-drafts/status") { _, scope, _ ->
            envelope(s, JSONObject().put("draftContractVersion", 1).put("scopeId", scope).put("maximumVariants", 3)
                .put("automaticRetry", false).put("cancelContractVersion", 1))
        }
        draft("POST", "/v1/product-drafts/prepare") { st, scope, r ->
            val body = r.json()
            val request = body.optJSONObject("request")
            val productId = request?.str("productId")
            val product = s.products.firstOrNull { it.getString("id") == productId }
            val count = request?.int("variantCount")
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                request == null || request.str("requestId") == null || request.str("prompt").isNullOrBlank() ||
                    request.str("platform") == null || request.str("scenario") == null || request.str("style") == null ||
                    request.str("manualFacts") == null || request.optJSONArray("forbiddenWords") == null || count == null || count !in 1..3 ->
                    fail(400, "product_draft_request_invalid")
                request.str("expectedScope") != scope -> fail(409, "product_draft_scope_changed")
                st.tasks.containsKey(request.str("requestId")) -> fail(409, "product_draft_original_exists")
                productId != null && (product == null || product.getInt("revision").toLong() != request.int("productRevision") ||
                    request.getString("manualFacts").isNotEmpty()) -> fail(409, "product_draft_source_changed")
                else -> {
                    val facts = product?.optString("facts").orEmpty().let { if (product == null) request.getString("manualFacts") else it }
                    val source = if (product == null) digest(listOf("product-draft-manual-source-1", facts))
                        else digest(listOf("product-draft-product-source-1", product.getString("id"), product.getInt("revision"), product.getString("name"), facts))
                    val requestHash = digest(listOf("product-draft-request-1", scope, request, source))
                    val preview = JSONObject().put("productId", nul(productId)).put("productRevision", request.get("productRevision"))
                        .put("productName", nul(product?.getString("name"))).put("factsSource", if (product == null) "manual" else "product")
                        .put("facts", facts).put("prompt", request.getString("prompt")).put("platform", request.getString("platform"))
                        .put("scenario", request.getString("scenario")).put("style", request.getString("style"))
                        .put("forbiddenWords", request.getJSONArray("forbiddenWords")).put("variantCount", count)
                    val grant = grant()
                    st.prepared[request.getString("requestId")] = JSONObject().put("request", request).put("sourceHash", source)
                        .put("requestHash", requestHash).put("reviewGrant", grant).put("preview", preview)
                    envelope(s, JSONObject().put("scopeId", scope).put("requestId", request.getString("requestId"))
                        .put("requestHash", requestHash).put("sourceHash", source).put("reviewGrant", grant).put("preview", preview)
                        .put("reviewRequired", true).put("automaticRetry", false))
                }
            }
        }
        for (checked in listOf(false, true)) draft("POST", "/v1/product-drafts/submit${if (checked) "-checked" else ""}") { st, scope, r ->
            val body = r.json()
            val request = body.optJSONObject("request")
            val id = request?.str("requestId")
            val prepared = st.prepared[id]
            val check = body.optJSONObject("archiveCheck")
            val receipt = check?.optJSONObject("receipt")
            val batch = st.batchGrants[receipt?.str("grant")]
            val old = st.tasks[id]
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                old != null -> if (old.getString("requestHash") == body.str("requestHash")) envelope(s, old) else fail(409, "product_draft_original_exists")
                prepared == null || body.opt("confirmed") != true || body.str("reviewGrant") != prepared.getString("reviewGrant") ||
                    body.str("sourceHash") != prepared.getString("sourceHash") || body.str("requestHash") != prepared.getString("requestHash") ||
                    digest(listOf("product-draft-request-1", scope, request, prepared.getString("sourceHash"))) != prepared.getString("requestHash") ->
                    fail(409, "product_draft_review_required")
                checked && (check == null || check.str("expectedScope") != scope || !proofValid(s, check.str("proof")) || batch == null ||
                    batch.expiresAt < now() || receipt!!.int("expiresAt") != batch.expiresAt ||
                    batch.key != "${receipt.str("snapshot")}:${canon(check.optJSONArray("items"), true)}") -> fail(409, "product_draft_recovery_incomplete")
                st.tasks.size - st.archived.size >= 100 -> fail(409, "product_draft_capacity")
                else -> {
                    st.prepared.remove(id)
                    val preview = prepared.getJSONObject("preview")
                    val task = JSONObject().put("requestId", id).put("scopeId", scope).put("requestHash", prepared.getString("requestHash"))
                        .put("sourceHash", prepared.getString("sourceHash")).put("productId", preview.get("productId"))
                        .put("productRevision", preview.get("productRevision")).put("manualFacts", request.getString("manualFacts"))
                        .put("platform", request.getString("platform")).put("scenario", request.getString("scenario"))
                        .put("forbiddenWords", request.getJSONArray("forbiddenWords")).put("confirmationHash", JSONObject.NULL)
                        .put("outputScriptId", JSONObject.NULL).put("createdAt", Instant.now().toString())
                    st.tasks[id!!] = task
                    if (!s.paid) {
                        // A charged step: the request is kept as failed, so the device can find and archive it.
                        task.put("status", "failed").put("variants", JSONArray())
                        fail(402, "insufficient_balance")
                    } else {
                        task.put("status", "ready").put("variants", variants(prepared))
                        envelope(s, task)
                    }
                }
            }
        }
        draft("GET", "/v1/product-drafts/operations/([0-9a-f-]{36})") { st, scope, r ->
            val task = st.tasks[r.group(1)] ?: return@draft fail(404, "product_draft_not_found")
            if (r.query["scope"] != scope || r.query["hash"] != task.getString("requestHash")) fail(409, "product_draft_original_changed")
            else envelope(s, task)
        }
        draft("POST", "/v1/product-drafts/operations/([0-9a-f-]{36})/cancel") { st, scope, r ->
            val body = r.json().put("requestId", r.group(1))
            val task = taskOf(st, body, scope)
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                task == null -> fail(404, "product_draft_not_found")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                task.getString("status") in setOf("running", "ready") -> envelope(s, task.put("status", "cancelled").put("variants", JSONArray()))
                else -> envelope(s, task)
            }
        }
        draft("POST", "/v1/product-drafts/confirmation") { st, scope, r ->
            val body = r.json()
            val task = taskOf(st, body, scope)
            val index = body.int("index")
            val title = body.str("title"); val text = body.str("text")
            val variants = task?.getJSONArray("variants")
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                task == null -> fail(404, "product_draft_not_found")
                task.getString("status") != "ready" -> fail(409, "product_draft_not_ready")
                index == null || index !in 0 until variants!!.length() || title.isNullOrBlank() || title.length > 200 ||
                    text.isNullOrBlank() || text.length > 12_000 -> fail(400, "product_draft_request_invalid")
                else -> {
                    val hash = digest(listOf("product-draft-confirm-1", scope, task.getString("requestHash"), index, title, text))
                    val grant = grant()
                    st.confirmGrants[grant] = Grant("${task.getString("requestId")}:$hash", now() + 10 * 60_000)
                    val productId = task.str("productId")
                    val product = s.products.firstOrNull { it.getString("id") == productId }
                    val facts = product?.optString("facts") ?: task.getString("manualFacts")
                    envelope(s, JSONObject().put("requestId", task.getString("requestId")).put("scopeId", scope)
                        .put("requestHash", task.getString("requestHash")).put("confirmationHash", hash).put("reviewGrant", grant)
                        .put("preview", JSONObject().put("productId", task.get("productId")).put("productRevision", task.get("productRevision"))
                            .put("productName", nul(product?.getString("name"))).put("factsSource", if (productId == null) "manual" else "product")
                            .put("facts", facts).put("originalVariant", variants.getString(index.toInt())).put("title", title).put("text", text)
                            .put("platform", task.getString("platform")).put("scenario", task.getString("scenario")))
                        .put("reviewRequired", true))
                }
            }
        }
        draft("POST", "/v1/product-drafts/confirm") { st, scope, r ->
            val body = r.json()
            val task = taskOf(st, body, scope)
            val title = body.str("title"); val text = body.str("text")
            val hash = task?.let { digest(listOf("product-draft-confirm-1", scope, it.getString("requestHash"), body.opt("index"), title, text)) }
            val grant = st.confirmGrants[body.str("reviewGrant")]
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                task == null -> fail(404, "product_draft_not_found")
                task.getString("status") == "confirmed" && task.str("confirmationHash") == hash -> envelope(s, task)
                body.opt("confirmed") != true || grant == null || grant.expiresAt < now() || grant.key != "${task.getString("requestId")}:$hash" ||
                    body.str("sourceHash") != task.getString("sourceHash") -> fail(409, "product_draft_review_required")
                task.getString("status") != "ready" -> fail(409, "product_draft_not_ready")
                else -> {
                    st.confirmGrants.remove(body.str("reviewGrant"))
                    val script = s.addScript(title!!, text!!)
                    envelope(s, task.put("status", "confirmed").put("confirmationHash", hash).put("outputScriptId", script.getString("id")))
                }
            }
        }
        draft("GET", "/v1/product-drafts/archive-capabilities") { _, scope, _ ->
            envelope(s, JSONObject().put("archiveContractVersion", 1).put("scopeId", scope).put("maximumArchived", 1000)
                .put("fullRecordsPreserved", true))
        }
        fun archiveState(st: State, task: JSONObject) = JSONObject().put("archiveContractVersion", 1)
            .put("requestId", task.getString("requestId")).put("scopeId", task.getString("scopeId"))
            .put("requestHash", task.getString("requestHash")).put("status", task.getString("status"))
            .put("archived", task.getString("requestId") in st.archived)
        draft("GET", "/v1/product-drafts/operations/([0-9a-f-]{36})/archive") { st, scope, r ->
            val task = st.tasks[r.group(1)]
            if (task == null || r.query["scope"] != scope || r.query["hash"] != task.getString("requestHash")) fail(404, "product_draft_not_found")
            else envelope(s, archiveState(st, task))
        }
        draft("POST", "/v1/product-drafts/archive-prepare") { st, scope, r ->
            val body = r.json()
            val task = taskOf(st, body, scope)
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                task == null -> fail(404, "product_draft_not_found")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                task.getString("status") !in setOf("confirmed", "cancelled", "failed", "stale") -> fail(409, "product_draft_not_archivable")
                else -> {
                    val hash = digest(listOf("product-draft-archive-1", task))
                    val grant = grant()
                    st.archiveGrants[grant] = Grant("${task.getString("requestId")}:$hash", now() + 10 * 60_000)
                    envelope(s, JSONObject().put("archiveContractVersion", 1).put("requestId", task.getString("requestId"))
                        .put("scopeId", scope).put("requestHash", task.getString("requestHash")).put("archiveHash", hash)
                        .put("reviewGrant", grant).put("preview", JSONObject().put("status", task.getString("status"))
                            .put("createdAt", task.getString("createdAt")).put("productId", task.get("productId"))
                            .put("outputScriptId", task.get("outputScriptId")).put("candidateCount", task.getJSONArray("variants").length()))
                        .put("reviewRequired", true))
                }
            }
        }
        draft("POST", "/v1/product-drafts/archive") { st, scope, r ->
            val body = r.json()
            val task = taskOf(st, body, scope)
            val grant = st.archiveGrants[body.str("reviewGrant")]
            when {
                !writer(s) -> fail(403, "product_draft_forbidden")
                task == null -> fail(404, "product_draft_not_found")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                body.opt("confirmed") != true || grant == null || grant.expiresAt < now() ||
                    grant.key != "${task.getString("requestId")}:${digest(listOf("product-draft-archive-1", task))}" ||
                    body.str("archiveHash") != grant.key.substringAfter(':') -> fail(409, "product_draft_archive_changed")
                st.archived.size >= 1000 -> fail(409, "product_draft_archive_capacity")
                else -> {
                    st.archiveGrants.remove(body.str("reviewGrant"))
                    st.archived += task.getString("requestId")
                    envelope(s, archiveState(st, task))
                }
            }
        }
        draft("GET", "/v1/product-drafts/archive-batch-capabilities") { _, scope, _ ->
            envelope(s, JSONObject().put("archiveBatchContractVersion", 1).put("scopeId", scope).put("maximumItems", 1000)
                .put("checkedSubmit", true))
        }
        draft("POST", "/v1/product-drafts/archive-state-batch") { st, scope, r ->
            val body = r.json()
            val items = body.optJSONArray("items")
            val tasks = items?.let { (0 until it.length()).map { i -> taskOf(st, it.getJSONObject(i).put("expectedScope", body.str("expectedScope")), scope) } }
            when {
                items == null || items.length() > 1000 || body.str("expectedScope") != scope -> fail(400, "product_draft_request_invalid")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                tasks!!.any { it == null } -> fail(404, "product_draft_not_found")
                else -> {
                    val results = tasks.map {
                        row(it!!, it.getString("requestId") in st.archived, "requestId", "scopeId", "requestHash", "sourceHash",
                            "productId", "productRevision", "status", "confirmationHash")
                    }
                    val asked = JSONArray((0 until items.length()).map { i ->
                        val item = items.getJSONObject(i)
                        JSONObject().put("requestId", item.get("requestId")).put("requestHash", item.get("requestHash"))
                    })
                    val receipt = if (results.all { it.getBoolean("archived") }) {
                        val snapshot = digest(listOf("product-draft-batch-1", scope, asked))
                        val grant = grant()
                        val expires = now() + 10 * 60_000
                        st.batchGrants[grant] = Grant("$snapshot:${canon(asked, true)}", expires)
                        JSONObject().put("snapshot", snapshot).put("expiresAt", expires).put("grant", grant)
                    } else JSONObject.NULL
                    envelope(s, JSONObject().put("archiveBatchContractVersion", 1).put("scopeId", scope)
                        .put("results", JSONArray(results)).put("receipt", receipt))
                }
            }
        }
        draft("POST", "/v1/product-drafts/recovery-inventory") { st, scope, r ->
            val body = r.json()
            when {
                body.str("expectedScope") != scope -> fail(409, "product_draft_scope_changed")
                !proofValid(s, body.str("proof")) -> fail(409, "library_changed")
                else -> {
                    val rows = st.tasks.values.map {
                        row(it, it.getString("requestId") in st.archived, "requestId", "requestHash", "sourceHash", "status",
                            "productId", "productRevision", "confirmationHash", "outputScriptId")
                    }
                    envelope(s, JSONObject().put("recoveryInventoryContractVersion", 1).put("scopeId", scope)
                        .put("rows", JSONArray(rows)).put("snapshot", digest(rows)).put("sealed", false)
                        .put("completeDeviceHistoryVerified", false).put("migrationAllowed", false))
                }
            }
        }
    }
}
