/*
 * Keeps its rehearsal and live check state in the stub service's "rehearsal" area, where receive
 * and candidate queue viewer events per route under the service lock. POST next takes one queued
 * event into a new candidate and records the outcome by request id, so a repeat with the same
 * session replays it, and a later candidate turns an earlier ready outcome into unavailable.
 * Speech binds its request id to the candidate's claim, session, cue and hashes, and stores the
 * metadata and audio that GET speech and audio look up. Live check replies are kept by id and
 * expire after 900 seconds, and their speech counts characters against SPEECH_ALLOWANCE. The
 * rehearsal and live check routes first check the contract headers, the expected tenant instance
 * and the operator's role, and JSON answers other than the voice list go out inside envelopeJson.
 */
package com.dorvinix.live.stub

// The stand-in service's rehearsal preview routes (RehearsalPreviewRead): per route, a rehearsal
// session that receives viewer events; "next" processes one event into the current candidate
// reply, and speech synthesises the candidate once per request id into silent MPEG frames made by
// code. Speech is charged by characters, so it is refused while the service is unpaid.
// Also the live check (LiveCheckApi): its status, a reply composed from the product's facts and
// the question, and that reply's speech (charged by characters: refused unpaid), with the reads it
// rests on: the public voices (library pages and proof are ReplyRoutes', content CustomerRoutes').
// And the live link resolution (LiveLinkResolutionClient): a share link is followed to the room
// or anchor entry it stands for (computed from its code, one redirect); other links are checked
// for format only.

import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object RehearsalRoutes {
    class Speech(val meta: JSONObject, val audio: ByteArray)

    class Rehearsal(val sessionId: String = UUID.randomUUID().toString()) {
        /** Received viewer events not yet processed. */
        val events = ArrayDeque<String>()
        /** claimId, sessionId, cueId, sourceHash, textHash, text. */
        var candidate: JSONObject? = null
        /** requestId to the processed outcome: sessionId, status, claimId, cueId. */
        val next = HashMap<String, JSONObject>()
        val speech = HashMap<String, Speech>()
    }

    class State {
        val routes = HashMap<String, Rehearsal>()
        /** Live check replies by id. */
        val replies = HashMap<String, JSONObject>()
        /** Speech characters charged so far against the paid allowance. */
        var spoken = 0L
        /** The public voice catalogue: id to name. */
        val voices = linkedMapOf("zh-female-warm" to "温暖女声", "zh-male-steady" to "沉稳男声")
    }

    /** Speech characters a paid service allows; unpaid it allows none. */
    const val SPEECH_ALLOWANCE = 100_000L

    fun state(s: StubService): State = s.area("rehearsal") { State() }

    /** The deployment receives a viewer event on [route] (and so enables that route). */
    fun receive(s: StubService, route: String, question: String) = synchronized(s.lock) {
        state(s).routes.getOrPut(route) { Rehearsal() }.events.addLast(question)
    }

    /** Receives an event on [route] and processes it at once into the current candidate reply. */
    fun candidate(s: StubService, route: String, question: String): JSONObject = synchronized(s.lock) {
        receive(s, route, question)
        process(state(s).routes.getValue(route))!!
    }

    private fun process(r: Rehearsal): JSONObject? {
        val question = r.events.removeFirstOrNull() ?: return null
        val text = "感谢提问「$question」，主播这就为你解答。"
        return JSONObject().put("claimId", UUID.randomUUID().toString()).put("sessionId", r.sessionId)
            .put("cueId", UUID.randomUUID().toString()).put("sourceHash", CoreRoutes.hex("${r.sessionId}\n$question"))
            .put("textHash", CoreRoutes.hex(text)).put("text", text).also { r.candidate = it }
    }

    fun install(s: StubService) {
        s.capabilities["liveLinkResolutionContractVersion"] = 1
        s.capabilities["instanceLibraryContractVersion"] = 1
        s.capabilities["instanceLiveCheckContractVersion"] = 1
        installLiveCheck(s)
        s.route("POST", "/v1/live-links/resolve") { request -> resolve(s, request) }
        s.route("GET", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/candidate") { request ->
            scoped(s, request) { r ->
                val candidate = r.candidate ?: return@scoped StubResponse.error(404, "rehearsal_no_candidate", "当前演练没有回复。")
                envelope(s, copy(candidate).put("platformLiveVerified", false).put("audienceHeard", false))
            }
        }
        s.route("GET", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/next") { request ->
            scoped(s, request, next = true) { r ->
                val requestId = request.query["requestId"]
                when {
                    request.query["capabilities"] == "1" ->
                        envelope(s, JSONObject().put("durableNextOriginalContractVersion", 1).put("platformLiveVerified", false).put("audienceHeard", false))
                    requestId != null -> r.next[requestId]?.let { envelope(s, outcome(r, requestId, it)) }
                        ?: StubResponse.error(404, "next_request_not_found", "没有这个处理原编号。")
                    else -> envelope(s, JSONObject().put("sessionId", r.sessionId).put("hasCandidate", r.candidate != null)
                        .put("unresolvedRequestId", JSONObject.NULL).put("platformLiveVerified", false).put("audienceHeard", false))
                }
            }
        }
        s.route("POST", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/next") { request ->
            scoped(s, request, next = true) { r ->
                val body = request.json()
                val requestId = body.optString("requestId")
                if (body.keySet() != setOf("requestId", "sessionId", "confirmed") || body.opt("confirmed") != true || !uuid(requestId)) {
                    return@scoped StubResponse.error(400, "invalid_request", "处理请求无效。")
                }
                r.next[requestId]?.let { done ->
                    return@scoped if (done.getString("sessionId") == body.optString("sessionId")) envelope(s, outcome(r, requestId, done))
                    else StubResponse.error(409, "next_request_conflict", "原编号已用于其他演练。")
                }
                if (body.optString("sessionId") != r.sessionId) return@scoped StubResponse.error(409, "rehearsal_session_changed", "演练已变化。")
                val candidate = process(r)
                val done = JSONObject().put("sessionId", r.sessionId).put("status", if (candidate == null) "empty" else "ready")
                    .put("claimId", candidate?.getString("claimId") ?: JSONObject.NULL).put("cueId", candidate?.getString("cueId") ?: JSONObject.NULL)
                r.next[requestId] = done
                envelope(s, outcome(r, requestId, done))
            }
        }
        s.route("GET", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/speech") { request ->
            scoped(s, request) { r ->
                val speech = r.speech[request.query["requestId"]]
                if (speech == null || binding.any { speech.meta.getString(it) != request.query[it] }) {
                    StubResponse.error(404, "speech_request_not_found", "没有这个试听原编号。")
                } else envelope(s, copy(speech.meta))
            }
        }
        s.route("POST", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/speech") { request ->
            scoped(s, request) { r ->
                val body = request.json()
                val requestId = body.optString("requestId")
                if (body.keySet() != binding.toSet() + "confirmed" || body.opt("confirmed") != true || !uuid(requestId)) {
                    return@scoped StubResponse.error(400, "invalid_request", "试听请求无效。")
                }
                r.speech[requestId]?.let { done ->
                    return@scoped if (binding.all { done.meta.getString(it) == body.optString(it) }) envelope(s, copy(done.meta))
                    else StubResponse.error(409, "speech_request_conflict", "原编号已用于其他回复。")
                }
                val candidate = r.candidate
                if (candidate == null || binding.drop(1).any { candidate.getString(it) != body.optString(it) }) {
                    return@scoped StubResponse.error(409, "rehearsal_candidate_changed", "演练回复已变化。")
                }
                if (!s.paid) return@scoped StubResponse.error(402, "insufficient_credits", "语音额度不足。")
                val audio = StubAudio.mp3(8 + candidate.getString("text").length)
                val meta = JSONObject().put("requestId", requestId)
                binding.drop(1).forEach { meta.put(it, candidate.getString(it)) }
                meta.put("audioHash", CoreRoutes.hex(audio)).put("byteLength", audio.size).put("contentType", "audio/mpeg")
                    .put("platformLiveVerified", false).put("audienceHeard", false)
                r.speech[requestId] = Speech(meta, audio)
                envelope(s, copy(meta))
            }
        }
        s.route("GET", "/v1/rehearsal-preview/([a-z][a-z0-9_-]{0,47})/audio") { request ->
            scoped(s, request) { r ->
                val speech = r.speech[request.query["requestId"]]
                if (speech == null || (binding + "audioHash").any { speech.meta.getString(it) != request.query[it] }) {
                    StubResponse.error(404, "speech_request_not_found", "没有这个试听原编号。")
                } else {
                    val projection = envelopeJson(s, speech.meta).toString().toByteArray(Charsets.UTF_8)
                    StubResponse.bytes(200, "audio/mpeg", speech.audio.copyOf())
                        .header("X-Kirin-Preview-Projection", Base64.getUrlEncoder().withoutPadding().encodeToString(projection))
                }
            }
        }
    }

    private fun installLiveCheck(s: StubService) {
        s.route("GET", "/v1/voices") {
            StubResponse.json(200, JSONObject().put("configured", true).put("items", org.json.JSONArray(
                state(s).voices.map { (id, name) -> JSONObject().put("id", id).put("name", name).put("locale", "zh-CN") })))
        }
        s.route("GET", "/v1/instance-live-check/status") { request ->
            liveCheck(s, request) {
                envelope(s, JSONObject().put("contractVersion", 9).put("mode", "manual_probe").put("platform", "douyin")
                    .put("services", s.capabilities["services"]).put("creditUnit", "speech_characters")
                    .put("availableSpeechCharacters", available(s)).put("replyReuseSupported", false))
            }
        }
        s.route("POST", "/v1/instance-live-check/reply") { request ->
            liveCheck(s, request) {
                val body = request.json()
                val product = s.products.firstOrNull { it.getString("id") == body.optString("productId") }
                val question = body.optString("question")
                val mode = body.optString("replyMode")
                val words = body.optJSONArray("forbiddenWords")
                when {
                    !body.keySet().containsAll(setOf("productId", "productRevision", "question", "scenario", "style", "replyMode", "forbiddenWords", "proof")) ||
                        question.isBlank() || question.length > 1000 || mode !in setOf("ai", "rules") || words == null ->
                        StubResponse.error(400, "invalid_request", "测试回复请求无效。")
                    !ReplyRoutes.proofValid(s, body.optString("proof")) -> StubResponse.error(409, "library_changed", "商品资料已变化，请重新读取。")
                    product == null || product.getInt("revision") != body.optInt("productRevision", -1) ->
                        StubResponse.error(409, "library_content_changed", "商品资料已变化，请重新读取。")
                    else -> {
                        val facts = product.optString("facts").ifBlank { "详情请看商品页" }
                        var text = if (mode == "rules") "${product.getString("name")}：$facts" else
                            "关于「$question」：${product.getString("name")}，$facts，欢迎在直播间继续提问。"
                        for (i in 0 until words.length()) text = text.replace(words.getString(i), "")
                        text = text.take(1200)
                        val reply = JSONObject().put("id", UUID.randomUUID().toString()).put("productId", product.getString("id"))
                            .put("productRevision", product.getInt("revision")).put("question", question).put("text", text)
                            .put("expiresAt", java.time.Instant.now().plusSeconds(900).truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString())
                            .put("textSha256", CoreRoutes.hex(text)).put("reusedReply", false).put("mode", "manual_probe")
                            .put("platform", "douyin").put("reviewRequired", true).put("replyMode", mode)
                        state(s).replies[reply.getString("id")] = reply
                        envelope(s, copy(reply))
                    }
                }
            }
        }
        s.route("POST", "/v1/instance-live-check/speech") { request ->
            liveCheck(s, request) {
                val body = request.json()
                val reply = state(s).replies[body.optString("replyId")]
                val text = reply?.getString("text").orEmpty()
                when {
                    body.keySet() != setOf("replyId", "voiceId", "reviewed", "proof") || body.opt("reviewed") != true ->
                        StubResponse.error(400, "invalid_request", "语音请求无效。")
                    !ReplyRoutes.proofValid(s, body.optString("proof")) -> StubResponse.error(409, "library_changed", "商品资料已变化，请重新读取。")
                    reply == null || java.time.Instant.parse(reply.getString("expiresAt")).isBefore(java.time.Instant.now()) ->
                        StubResponse.error(409, "reply_expired", "回复已过期，请重新生成。")
                    body.optString("voiceId") !in state(s).voices -> StubResponse.error(404, "voice_not_found", "音色不存在。")
                    available(s) < text.length -> StubResponse.error(402, "insufficient_credits", "语音字符余额不足。")
                    else -> {
                        state(s).spoken += text.length
                        val audio = StubAudio.mp3(8 + text.length)
                        val projection = envelopeJson(s, JSONObject().put("instanceLiveCheckContractVersion", 1)
                            .put("replyId", reply.getString("id")).put("audioSha256", CoreRoutes.hex(audio)).put("byteLength", audio.size)
                            .put("contentType", "audio/mpeg")).toString().toByteArray(Charsets.UTF_8)
                        StubResponse.bytes(200, "audio/mpeg", audio).header("X-Kirin-Audio-SHA256", CoreRoutes.hex(audio))
                            .header("X-Kirin-Reply-Id", reply.getString("id"))
                            .header("X-Kirin-Instance-Live-Check-Projection", Base64.getUrlEncoder().withoutPadding().encodeToString(projection))
                    }
                }
            }
        }
    }

    private fun available(s: StubService) = if (s.paid) maxOf(0L, SPEECH_ALLOWANCE - state(s).spoken) else 0L

    private fun instance(s: StubService, request: StubRequest, contract: String, version: String): StubResponse? = when {
        request.header(contract) != version || request.header("X-Kirin-Tenant-Projection-Contract") != "1" ->
            StubResponse.error(400, "unsupported_contract", "不支持的协议版本。")
        request.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId -> StubResponse.error(409, "tenant_instance_changed", "客户实例已变化。")
        s.role !in setOf("owner", "operator") -> StubResponse.error(403, "forbidden", "当前操作人无权限。")
        else -> null
    }

    private fun liveCheck(s: StubService, request: StubRequest, answer: () -> StubResponse) =
        instance(s, request, "X-Kirin-Instance-Live-Check-Contract", "1") ?: answer()

    private fun resolve(s: StubService, request: StubRequest): StubResponse {
        if (request.header("X-Kirin-Live-Link-Contract") != "1" || request.header("X-Kirin-Tenant-Projection-Contract") != "1") {
            return StubResponse.error(400, "unsupported_contract", "不支持的链接解析协议。")
        }
        if (request.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) {
            return StubResponse.error(409, "tenant_instance_changed", "客户实例已变化。")
        }
        val body = request.json()
        val platform = body.optString("platform")
        val url = body.optString("url")
        val uri = runCatching { java.net.URI(url) }.getOrNull()
        val host = uri?.host?.lowercase()
        val path = uri?.rawPath.orEmpty()
        val code = Regex("/([A-Za-z0-9_-]{1,150})/?").matchEntire(path)?.groupValues?.get(1)
        // kind, identifier, resolved url and redirect count.
        val resolved: List<Any?>? = when {
            body.keySet() != setOf("platform", "url") || uri?.scheme != "https" || uri.rawQuery != null || uri.rawFragment != null -> null
            platform == "douyin" && host == "live.douyin.com" ->
                Regex("/([0-9]{1,32})/?").matchEntire(path)?.let { listOf("room_candidate", it.groupValues[1], url, 0) }
            platform == "douyin" && host == "v.douyin.com" && code != null -> {
                val room = CoreRoutes.hex(code).filter(Char::isDigit).padEnd(12, '7').take(12)
                listOf("room_candidate", room, "https://live.douyin.com/$room", 1)
            }
            platform == "douyin" && host in setOf("webcast.amemv.com", "webcast.huoshan.com", "m.live.douyin.com") ->
                listOf("mobile_entry", null, url, 0)
            platform == "kuaishou" && host == "live.kuaishou.com" ->
                Regex("/u/([A-Za-z0-9_-]{1,150})/?").matchEntire(path)?.let { listOf("anchor_entry", it.groupValues[1], url, 0) }
            platform == "kuaishou" && host == "v.kuaishou.com" && code != null ->
                listOf("anchor_entry", code, "https://live.kuaishou.com/u/$code", 1)
            platform == "kuaishou" && host == "m.gifshow.com" -> listOf("mobile_entry", null, url, 0)
            else -> null
        }
        if (resolved == null) return StubResponse.error(400, "live_link_invalid", "链接格式无法识别。")
        val (kind, identifier, target, redirects) = resolved
        return envelope(s, JSONObject().put("liveLinkResolutionContractVersion", 1).put("platform", platform)
            .put("url", target).put("kind", kind).put("identifier", identifier ?: JSONObject.NULL).put("redirectCount", redirects)
            .put("resolution", if (redirects == 0) "format_only" else "redirected")
            .put("accountVerified", false).put("roomVerified", false).put("eventsVerified", false).put("audienceAudioVerified", false))
            .header("Cache-Control", "no-store")
    }

    private val binding = listOf("requestId", "claimId", "sessionId", "cueId", "sourceHash", "textHash")

    private fun uuid(value: String) = Regex("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(value)


    private fun copy(value: JSONObject) = JSONObject(value.toString())

    /** A ready outcome whose candidate has since been replaced reads as unavailable. */
    private fun outcome(r: Rehearsal, requestId: String, done: JSONObject): JSONObject {
        val replaced = done.getString("status") == "ready" && r.candidate?.getString("claimId") != done.getString("claimId")
        return JSONObject().put("requestId", requestId).put("sessionId", done.getString("sessionId"))
            .put("status", if (replaced) "unavailable" else done.getString("status"))
            .put("claimId", if (replaced) JSONObject.NULL else done.get("claimId"))
            .put("cueId", if (replaced) JSONObject.NULL else done.get("cueId"))
            .put("platformLiveVerified", false).put("audienceHeard", false)
    }

    /** Checks the rehearsal and instance headers and finds the route's rehearsal. */
    private fun scoped(s: StubService, request: StubRequest, next: Boolean = false, answer: (Rehearsal) -> StubResponse): StubResponse {
        if (request.header("X-Kirin-Rehearsal-Preview-Contract") != "1" || request.header("X-Kirin-Tenant-Projection-Contract") != "1" ||
            (next && request.header("X-Kirin-Rehearsal-Next-Contract") != "1")
        ) return StubResponse.error(400, "unsupported_contract", "不支持的演练协议。")
        if (request.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) {
            return StubResponse.error(409, "tenant_instance_changed", "客户实例已变化。")
        }
        if (s.role !in setOf("owner", "operator")) return StubResponse.error(403, "forbidden", "当前操作人无演练权限。")
        val rehearsal = state(s).routes[request.group(1)] ?: return StubResponse.error(404, "rehearsal_route_not_found", "演练路由未启用。")
        return answer(rehearsal)
    }

    /** The tenant projection envelope (contract 1) around [value]. */
    fun envelopeJson(s: StubService, value: JSONObject): JSONObject = JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", value)

    private fun envelope(s: StubService, value: JSONObject) = StubResponse.json(200, envelopeJson(s, value))
}
