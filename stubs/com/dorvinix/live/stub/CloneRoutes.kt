/*
 * Each route is registered once per version under /vN/voice-clones. A request first goes through
 * guard, which checks the contract headers (on v2 also the instance and scope headers) and refuses
 * writes from a role other than owner. Its handler then runs on that version's State: a thrown
 * Refusal becomes the error answer, and a JSONObject is wrapped by answer. The audio route skips
 * answer and sends the bytes itself.
 */
package com.dorvinix.live.stub

// Stands in for the service's cloud voice-clone calls (VoiceCloneApi, v1 for the connection and v2
// for the caller's customer instance): the status with its consent and upload window, upload slots
// and the WAV upload (checked against the declared length, SHA-256 and PCM format), creation as an
// operation that settles when it is read again, the activation offer with its fee notice,
// activation with a first synthesis made by StubAudio, revocation, deletion, the cancel of an
// original request (a request id the service never saw is kept as cancelled) and the v2 capability
// reads. Activation is a charged step: it is refused while the service answers unpaid. v1 answers
// the value under one key (status and list bare); v2 answers the scope envelope. Each version keeps
// its own resources.

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CloneRoutes {
    private const val ID = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"
    private const val RID = "[A-Za-z0-9][A-Za-z0-9_-]{7,79}"
    private const val WINDOW_MS = 600_000L
    const val CONSENT_VERSION = "kirin-cloud-clone-consent-v1"
    const val PURPOSE = "upload_clone_and_current_customer_livestream"
    const val CONSENT = "我确认：样本是本人声音或已取得声音主人的书面授权。\n样本将上传到服务并交给音色服务商创建音色，仅用于当前客户的直播语音合成。\n激活是付费步骤；撤权后不再用于合成，删除会删除服务商处的音色与样本文件。"
    const val FEE_NOTICE_VERSION = "clone-fee-v1"

    class Upload(val id: String?, val requestId: String, val hash: String, var state: String, val sample: JSONObject?) {
        var revision = 1L
        val expiresAt = now() + 30 * 60_000L
    }

    class Resource(val id: String, val name: String) {
        var state = "creating"
        var revision = 1L
        val createdAt = now()
        var updatedAt = createdAt
        fun change(next: String) { state = next; revision += 1; updatedAt = now() }
    }

    class Operation(val requestId: String, val kind: String, val hash: String, val resourceId: String?) {
        var status = "pending"
        var code: String? = null
        var dispatched: Boolean? = false
        var remote = "not_sent"
        var billing = "not_applicable"
        var audio: ByteArray? = null
        var audioExpiresAt = 0L
    }

    class Offer(val id: String, val resourceId: String, val revision: Long, val expiresAt: Long)

    class State {
        val uploads = linkedMapOf<String, Upload>()
        val resources = linkedMapOf<String, Resource>()
        val operations = linkedMapOf<String, Operation>()
        val offers = linkedMapOf<String, Offer>()
    }

    fun state(s: StubService, version: Int) = s.area("clone-v$version") { State() }

    fun install(s: StubService) {
        for (v in 1..2) {
            val base = "/v$v/voice-clones"
            fun on(method: String, path: String, key: String?, handler: (StubRequest, State) -> Any) =
                s.route(method, path) { r ->
                    guard(s, r, v) ?: try { answer(s, v, key, handler(r, state(s, v))) } catch (refusal: Refusal) { refusal.response }
                }
            on("GET", "$base/status", null) { _, _ -> status(s) }
            on("GET", if (v == 1) "$base/?" else base, null) { _, st ->
                JSONObject().put("items", JSONArray(st.resources.values.map { resource(it) })).put("resourceLimit", 20)
            }
            if (v == 2) {
                on("GET", "$base/revocation-capabilities", null) { _, _ ->
                    JSONObject().put("cloneRevocationContractVersion", 1).put("canRevoke", s.role == "owner").put("deletesProviderVoice", false)
                }
                on("GET", "$base/deletion-capabilities", null) { _, _ ->
                    JSONObject().put("cloneDeletionContractVersion", 1).put("canDelete", s.role == "owner").put("deletesProviderVoice", true)
                        .put("deletesSourceFile", true).put("recallsDeliveredAudio", false)
                }
            }
            on("POST", "$base/uploads", "upload") { r, st -> open(s, r, st) }
            on("PUT", "$base/uploads/($ID)/audio", "upload") { r, st -> receive(r, st) }
            on("GET", "$base/uploads/($ID)", "upload") { r, st -> st.uploads.values.firstOrNull { it.id == r.group(1) }?.let(::upload) ?: missing() }
            on("GET", "$base/uploads/by-request/($RID)", "upload") { r, st -> st.uploads[r.group(1)]?.let(::upload) ?: missing() }
            on("POST", "$base/uploads/($ID)/cancel", "upload") { r, st ->
                st.uploads.values.firstOrNull { it.id == r.group(1) }?.let { cancelUpload(st, it.requestId) } ?: missing()
            }
            on("POST", "$base/uploads/by-request/($RID)/cancel", "upload") { r, st -> cancelUpload(st, r.group(1)) }
            on("POST", "$base/uploads/($ID)/create", "operation") { r, st -> create(r, st, v) }
            on("GET", "$base/operations/($RID)", "operation") { r, st -> st.operations[r.group(1)]?.let { operation(advance(st, it), v) } ?: missing() }
            on("POST", "$base/operations/($RID)/cancel", "operation") { r, st -> cancelOperation(r, st, v) }
            on("GET", "$base/($ID)", "resource") { r, st -> st.resources[r.group(1)]?.let(::resource) ?: missing() }
            on("POST", "$base/($ID)/activation-offers", "offer") { r, st -> offer(r, st) }
            on("POST", "$base/($ID)/activate", "operation") { r, st -> activate(s, r, st, v) }
            on("POST", "$base/($ID)/(revoke|delete)", "operation") { r, st -> remove(r, st, v) }
            s.route("GET", "$base/operations/($RID)/audio") { r -> guard(s, r, v) ?: audio(s, r, v) }
        }
    }

    private fun now() = System.currentTimeMillis()

    /** Thrown by a handler to answer an error. */
    private class Refusal(val response: StubResponse) : RuntimeException()

    private fun refuse(status: Int, code: String, message: String): Nothing = throw Refusal(StubResponse.error(status, code, message))
    private fun missing(): Nothing = refuse(404, "not_found", "没有这个音色记录。")


    fun scopeId(s: StubService) = CoreRoutes.hex("""["kirin-scoped-clone-v1","${s.tenantId}","${s.tenantInstanceId}"]""")

    private fun guard(s: StubService, r: StubRequest, v: Int): StubResponse? {
        if (r.header("X-Kirin-Clone-Contract") != "1") return StubResponse.error(400, "unsupported_contract", "不支持的音色协议。")
        if (v == 2) {
            if (r.header("X-Kirin-Clone-Scope-Contract") != "2") return StubResponse.error(400, "unsupported_contract", "不支持的实例音色协议。")
            if (r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) return StubResponse.error(409, "tenant_instance_changed", "客户实例已变化。")
            if (!r.path.endsWith("/status") && r.header("X-Kirin-Clone-Scope") != scopeId(s)) return StubResponse.error(409, "clone_scope_mismatch", "音色范围不一致。")
            if (r.method == "POST" && r.path.endsWith("/delete") && r.header("X-Kirin-Clone-Deletion-Contract") != "1") {
                return StubResponse.error(400, "unsupported_contract", "不支持的删除协议。")
            }
        }
        if (r.method != "GET" && s.role != "owner") return StubResponse.error(403, "clone_manage_forbidden", "当前身份不能管理音色。")
        return null
    }

    private fun answer(s: StubService, v: Int, key: String?, value: Any): StubResponse {
        if (value is StubResponse) return value
        val json = value as JSONObject
        if (v == 1) return StubResponse.json(200, if (key == null) json else JSONObject().put(key, json))
        val envelope = JSONObject().put("cloneScopeContractVersion", 2).put("scopeId", scopeId(s))
            .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
                .put("credentialId", s.credentialId).put("role", s.role))
            .put("value", json)
        return StubResponse.json(200, envelope).header("Cache-Control", "no-store")
    }

    private fun window() = now() / WINDOW_MS

    private fun status(s: StubService) = JSONObject()
        .put("cloneContractVersion", 1).put("configured", true).put("provider", "minimax").put("region", "cn")
        .put("model", "speech-clone-01").put("reason", JSONObject.NULL).put("canManage", s.role == "owner")
        .put("consent", JSONObject().put("version", CONSENT_VERSION).put("text", CONSENT).put("textHash", CoreRoutes.hex(CONSENT)).put("purpose", PURPOSE))
        .put("limits", JSONObject().put("sampleMaxBytes", 20_000_000).put("minDurationMs", 10_000).put("maxDurationMs", 300_000)
            .put("sampleRates", JSONArray().put(16_000).put(24_000)).put("resourceLimit", 20))
        .put("window", JSONObject().put("id", "window-${window()}").put("expiresAt", (window() + 1) * WINDOW_MS))

    private fun upload(u: Upload) = JSONObject().put("id", u.id ?: JSONObject.NULL).put("requestId", u.requestId).put("state", u.state)
        .put("revision", u.revision).put("expiresAt", u.expiresAt).put("sample", u.sample ?: JSONObject.NULL)

    private fun resource(clone: Resource) = JSONObject().put("id", clone.id).put("name", clone.name).put("state", clone.state).put("revision", clone.revision)
        .put("available", clone.state == "active").put("voiceId", if (clone.state == "active") "kirin-clone:${clone.id}" else JSONObject.NULL)
        .put("locale", "und").put("createdAt", clone.createdAt).put("updatedAt", clone.updatedAt).put("lastError", JSONObject.NULL)
        .put("cleanupPending", false)

    private fun operation(o: Operation, v: Int) = JSONObject().put("requestId", o.requestId).put("kind", o.kind)
        .put("resourceId", o.resourceId ?: JSONObject.NULL).put("status", o.status).put("code", o.code ?: JSONObject.NULL)
        .put("dispatched", o.dispatched ?: JSONObject.NULL).put("remoteOutcome", o.remote).put("billingState", o.billing)
        .put("audio", o.audio?.let {
            JSONObject().put("path", "/v$v/voice-clones/operations/${o.requestId}/audio").put("expiresAt", o.audioExpiresAt)
                .put("byteLength", it.size).put("mimeType", "audio/mpeg").put("sha256", CoreRoutes.hex(it))
        } ?: JSONObject.NULL)

    private fun hash(r: StubRequest) = CoreRoutes.hex(r.body)

    private fun body(r: StubRequest): JSONObject = runCatching { r.json() }.getOrElse { refuse(400, "invalid_request", "请求资料无法读取。") }

    private fun requestId(value: String): String {
        if (!Regex(RID).matches(value)) refuse(400, "invalid_request", "请求编号无效。")
        return value
    }

    // A repeated request id with the same body gets the same answer; with another body it conflicts.
    private fun repeated(existingHash: String, r: StubRequest) {
        if (existingHash.isEmpty()) refuse(409, "request_cancelled", "原请求编号已取消。")
        if (existingHash != hash(r)) refuse(409, "request_conflict", "原请求编号已用于其他资料。")
    }

    private fun open(s: StubService, r: StubRequest, st: State): Any {
        val body = body(r)
        val rid = requestId(body.optString("requestId"))
        st.uploads[rid]?.let { repeated(it.hash, r); return upload(it) }
        if (body.optString("consentVersion") != CONSENT_VERSION || body.optString("purpose") != PURPOSE ||
            body.optString("consentTextHash") != CoreRoutes.hex(CONSENT)
        ) refuse(409, "consent_changed", "授权说明已更新，请重新阅读。")
        val windowId = body.opt("windowId")
        if (windowId != JSONObject.NULL && windowId != "window-${window()}" && windowId != "window-${window() - 1}") {
            refuse(409, "window_expired", "上传窗口已过期。")
        }
        val sample = body.optJSONObject("sample") ?: refuse(422, "invalid_sample", "缺少样本说明。")
        val rate = sample.optInt("sampleRate")
        val frames = sample.optLong("frames")
        val bytes = sample.optLong("byteLength")
        if (rate !in setOf(16_000, 24_000) || frames !in 10L * rate..300L * rate || bytes < 44 + 2 * frames || bytes > 20_000_000 ||
            !Regex("[0-9a-f]{64}").matches(sample.optString("sha256"))
        ) refuse(422, "invalid_sample", "样本须为 16000/24000 Hz、10–300 秒的单声道 PCM16 WAV。")
        if (st.resources.values.count { it.state != "deleted" } >= 20) refuse(409, "resource_limit", "云端音色已达 20 个上限。")
        val created = Upload(UUID.randomUUID().toString(), rid, hash(r), "awaiting_sample",
            JSONObject().put("byteLength", bytes).put("sha256", sample.getString("sha256")).put("sampleRate", rate).put("frames", frames))
        st.uploads[rid] = created
        return upload(created)
    }

    // The WAV must be the declared one: length, SHA-256, a canonical mono PCM16 header at the declared rate and frames.
    private fun receive(r: StubRequest, st: State): Any {
        val u = st.uploads.values.firstOrNull { it.id == r.group(1) } ?: missing()
        if (u.state != "awaiting_sample") refuse(409, "upload_not_open", "上传位置已不接受样本。")
        val sample = u.sample!!
        val wav = r.body
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        val matches = r.header("Content-Type") == "audio/wav" && wav.size.toLong() == sample.getLong("byteLength") && wav.size >= 44 &&
            CoreRoutes.hex(wav) == sample.getString("sha256") && String(wav, 0, 4) == "RIFF" && String(wav, 8, 8) == "WAVEfmt " &&
            header.getShort(20).toInt() == 1 && header.getShort(22).toInt() == 1 && header.getInt(24) == sample.getInt("sampleRate") &&
            header.getShort(34).toInt() == 16 && header.getInt(40).toLong() == sample.getLong("frames") * 2
        if (!matches) {
            u.state = "failed"
            u.revision += 1
            refuse(422, "sample_mismatch", "收到的样本与声明不一致。")
        }
        u.state = "sample_ready"
        u.revision += 1
        return upload(u)
    }

    private fun cancelUpload(st: State, rid: String): Any {
        val u = st.uploads.getOrPut(requestId(rid)) { Upload(null, rid, "", "cancelled", null) }
        when (u.state) {
            "awaiting_sample", "uploading", "sample_ready" -> { u.state = "cancelled"; u.revision += 1 }
            "cancelled" -> {}
            else -> refuse(409, "upload_settled", "上传已${u.state}，不能取消。")
        }
        return upload(u)
    }

    private fun create(r: StubRequest, st: State, v: Int): Any {
        val body = body(r)
        val rid = requestId(body.optString("requestId"))
        st.operations[rid]?.let { repeated(it.hash, r); return operation(it, v) }
        val u = st.uploads.values.firstOrNull { it.id == r.group(1) } ?: missing()
        if (u.state != "sample_ready") refuse(409, "upload_not_ready", "样本尚未就绪。")
        if (body.optLong("expectedRevision") != u.revision) refuse(409, "clone_revision_conflict", "上传已变化，请刷新。")
        val name = body.optString("name")
        if (name.isBlank() || name.length > 40 || name != name.trim() || name.any { it.code < 0x20 }) refuse(422, "invalid_name", "音色名称无效。")
        val made = Resource(UUID.randomUUID().toString(), name)
        st.resources[made.id] = made
        u.state = "consumed"
        u.revision += 1
        return operation(Operation(rid, "create", hash(r), made.id).also { st.operations[rid] = it }, v)
    }

    // A queued creation is sent to the provider and settles when it is read again.
    private fun advance(st: State, o: Operation): Operation {
        if (o.kind == "create" && o.status == "pending") {
            o.status = "completed"
            o.dispatched = true
            o.remote = "confirmed"
            o.resourceId?.let { st.resources[it] }?.change("created_unactivated")
        }
        return o
    }

    private fun cancelOperation(r: StubRequest, st: State, v: Int): Any {
        val rid = requestId(r.group(1))
        val o = st.operations.getOrPut(rid) {
            Operation(rid, "cancel", "", null).apply { status = "cancelled" }
        }
        if (o.status == "pending" && o.dispatched == false) {
            o.status = "cancelled"
            o.resourceId?.let(st.resources::remove)
        } else if (o.status != "cancelled") {
            refuse(409, "operation_settled", "原操作已${o.status}，不能取消。")
        }
        return operation(o, v)
    }

    private fun offer(r: StubRequest, st: State): Any {
        val clone = st.resources[r.group(1)] ?: missing()
        if (clone.state != "created_unactivated") refuse(409, "clone_not_activatable", "此音色当前不能激活。")
        if (body(r).optLong("expectedRevision") != clone.revision) refuse(409, "clone_revision_conflict", "音色已变化，请刷新。")
        val made = Offer(UUID.randomUUID().toString(), clone.id, clone.revision, now() + 10 * 60_000L)
        st.offers[made.id] = made
        return JSONObject().put("id", made.id).put("resourceId", clone.id).put("resourceRevision", clone.revision).put("expiresAt", made.expiresAt)
            .put("model", "speech-clone-01")
            .put("text", "激活后，「${clone.name}」可用于当前客户直播的语音合成，并生成一段首次合成试听。")
            .put("feeNotice", "激活为付费步骤：每个音色激活扣除 1 次音色额度，首次合成试听包含在内；激活后撤权或删除不退还。")
            .put("feeNoticeVersion", FEE_NOTICE_VERSION).put("chargesRequired", true)
    }

    private fun activate(s: StubService, r: StubRequest, st: State, v: Int): Any {
        val body = body(r)
        val rid = requestId(body.optString("requestId"))
        st.operations[rid]?.let { repeated(it.hash, r); return operation(it, v) }
        val clone = st.resources[r.group(1)] ?: missing()
        val offer = st.offers[body.optString("offerId")]
        if (offer == null || offer.resourceId != clone.id || offer.expiresAt <= now() || body.optString("feeNoticeVersion") != FEE_NOTICE_VERSION) {
            refuse(409, "offer_invalid", "激活说明已失效，请重新读取。")
        }
        if (clone.state != "created_unactivated" || body.optLong("expectedRevision") != clone.revision || offer.revision != clone.revision) {
            refuse(409, "clone_revision_conflict", "音色已变化，请刷新。")
        }
        if (!s.paid) return StubResponse.error(402, "credits_required", "额度不足，未激活音色。")
        st.offers.remove(offer.id)
        clone.change("active")
        val done = Operation(rid, "activate", hash(r), clone.id).apply {
            status = "completed"; dispatched = true; remote = "confirmed"; billing = "confirmed_success"
            audio = StubAudio.mp3(6 + clone.name.length % 6)
            audioExpiresAt = now() + 10 * 60_000L
        }
        st.operations[rid] = done
        return operation(done, v)
    }

    private fun remove(r: StubRequest, st: State, v: Int): Any {
        val body = body(r)
        val rid = requestId(body.optString("requestId"))
        st.operations[rid]?.let { repeated(it.hash, r); return operation(it, v) }
        val clone = st.resources[r.group(1)] ?: missing()
        val kind = r.group(2)
        if (clone.state == "deleted" || kind == "revoke" && clone.state in setOf("revoked", "delete_pending")) refuse(409, "clone_not_${kind}able", "此音色当前不能${if (kind == "revoke") "撤权" else "删除"}。")
        val done = Operation(rid, kind, hash(r), clone.id)
        if (body.optLong("expectedRevision") != clone.revision) {
            done.status = "failed"
            done.code = "clone_revision_conflict"
        } else {
            done.status = "completed"
            // Revoking only stops use here; deleting reaches the provider.
            if (kind == "delete") { done.dispatched = true; done.remote = "confirmed" }
            clone.change(if (kind == "revoke") "revoked" else "deleted")
        }
        st.operations[rid] = done
        return operation(done, v)
    }

    private fun audio(s: StubService, r: StubRequest, v: Int): StubResponse {
        val o = state(s, v).operations[r.group(1)] ?: return StubResponse.error(404, "not_found", "没有这段试听。")
        val bytes = o.audio ?: return StubResponse.error(404, "not_found", "没有这段试听。")
        if (o.audioExpiresAt <= now()) return StubResponse.error(410, "audio_expired", "试听已过期。")
        return StubResponse.bytes(200, "audio/mpeg", bytes).apply {
            if (v == 2) {
                header("Cache-Control", "no-store")
                header("X-Kirin-Clone-Scope", scopeId(s))
                header("X-Kirin-Tenant-Instance", s.tenantInstanceId)
                header("X-Kirin-Audio-Sha256", CoreRoutes.hex(bytes))
                header("X-Kirin-Audio-Bytes", bytes.size.toString())
            }
        }
    }
}
