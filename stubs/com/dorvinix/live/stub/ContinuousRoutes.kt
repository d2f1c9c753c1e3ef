package com.dorvinix.live.stub

// The stand-in service's calls for comments captured from the creator console page during
// continuous playback (ScenePageRoomFlow, SceneCommentFlow with a page comment): binding a
// rehearsal scene to the page's live room, and queuing a visible page comment for the next segment
// boundary, where the scene's acknowledgement marks it processed. Answers are the team envelope;
// the hashes are the canonical-JSON SHA-256 lists the clients recompute. Neither the platform
// account nor the room is verified here, and the answers say so.

import org.json.JSONObject

object ContinuousRoutes {
    private const val ID = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"
    private val origins = setOf("https://buyin.jinritemai.com", "https://buyin.douyinec.com")

    /** The page and room each creation is bound to, by creation request id. */
    class State {
        val rooms = linkedMapOf<String, Pair<String, String>>()
    }

    fun state(s: StubService) = s.area("continuous") { State() }

    fun install(s: StubService) {
        s.route("POST", "/v1/session-creations/($ID)/page-room") { r ->
            guard(s, r, "X-Kirin-Scene-Page-Room-Contract", "1") ?: bind(s, r)
        }
        s.route("POST", "/v1/session-creations/($ID)/page-comments") { r ->
            guard(s, r, "X-Kirin-Scene-Page-Comment-Contract", "2") ?: comment(s, r)
        }
    }

    // The caller names this tenant instance, its authorization, this scope and the creation's hash.
    private fun guard(s: StubService, r: StubRequest, contract: String, version: String): StubResponse? {
        if (r.header(contract) != version) return StubResponse.error(400, "scene_contract_required", "缺少页面评论协议版本。")
        if (r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId ||
            r.header("X-Kirin-Expected-Authorization") != CoreRoutes.authorizationId(s)) {
            return StubResponse.error(409, "scene_identity_changed", "账号或授权已变化。")
        }
        val creation = SceneRoutes.state(s).creations[r.group(1)] ?: return StubResponse.error(404, "scene_not_found", "没有这条原记录。")
        val body = r.json()
        if (body.optString("expectedScope") != scope(s) || creation.cancelled || body.optString("expectedRequestHash") != creation.requestHash) {
            return StubResponse.error(409, "scene_request_changed", "原请求不符。")
        }
        if (body.opt("confirmed") != true || creation.settings["replyAtBoundary"] != true || creation.status !in setOf("running", "paused")) {
            return StubResponse.error(409, "scene_inbox_closed", "本场未开启评论回复或未在运行。")
        }
        return null
    }

    private fun bind(s: StubService, r: StubRequest): StubResponse {
        val creation = SceneRoutes.state(s).creations.getValue(r.group(1))
        val body = r.json()
        val origin = body.optString("pageOrigin")
        val room = body.optString("roomId")
        if (origin !in origins || !Regex("[0-9]{6,32}").matches(room) || room.all { it == '0' }) return invalid()
        state(s).rooms[creation.requestId] = origin to room
        return value(s, binding(s, creation) + mapOf(
            "scenePageRoomContractVersion" to 1, "pageOrigin" to origin, "roomId" to room,
            "bindingHash" to hex(listOf("kirin-scene-page-room-1", creation.requestId, scope(s), creation.requestHash, origin, room)),
            "platform" to "douyin", "platformAccountVerified" to false, "roomVerified" to false, "automaticRetry" to false))
    }

    // A comment from the bound room's page joins the creation's comment queue.
    private fun comment(s: StubService, r: StubRequest): StubResponse {
        val creation = SceneRoutes.state(s).creations.getValue(r.group(1))
        val body = r.json()
        val requestId = body.optString("requestId")
        val observation = body.optJSONObject("observation") ?: return invalid()
        val room = observation.optString("roomId").takeIf { observation.has("roomId") }
        if (!Regex(ID).matches(requestId) || observation.optString("platform") != "douyin" ||
            room != null && state(s).rooms[creation.requestId] != observation.optString("pageOrigin") to room) return invalid()
        val version = if (room == null) 1 else 2
        val fields = listOf("captureId", "sequence", "observedAt", "platform", "pageOrigin").map { observation.get(it) } + listOfNotNull(room)
        val hash = hex(listOf("kirin-scene-page-comment-$version", creation.requestId, body.get("expectedScope"),
            body.get("expectedRequestHash"), body.get("question"), body.get("userName")) + fields)
        val item = creation.comments[requestId] ?: SceneRoutes.Inbox(hash, plain(body), "queued").also { creation.comments[requestId] = it }
        if (item.hash != hash) return StubResponse.error(409, "scene_request_reused", "原编号已用于其他请求。")
        return value(s, binding(s, creation) + mapOf(
            "scenePageCommentContractVersion" to version, "requestId" to requestId, "requestHash" to hash,
            "status" to item.status, "question" to body.get("question"), "userName" to body.get("userName"),
            "source" to "page_observation", "observation" to observation, "platformAccountVerified" to false,
            "roomVerified" to false, "automaticRetry" to false))
    }

    private fun binding(s: StubService, c: SceneRoutes.Creation) = mapOf(
        "creationRequestId" to c.requestId, "scopeId" to scope(s), "creationRequestHash" to c.requestHash)

    /** The scope SceneRoutes gives this tenant instance. */
    private fun scope(s: StubService) = CoreRoutes.hex("stub-scene-scope:${s.tenantId}:${s.tenantInstanceId}")

    private fun value(s: StubService, v: Map<String, Any?>) = StubResponse.json(200, JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", JSONObject(v)))

    private fun plain(o: JSONObject): Map<String, Any?> = o.keys().asSequence().associateWith { key ->
        o.get(key).let { if (it is JSONObject) plain(it) else it }
    }

    private fun hex(list: List<Any?>) = CoreRoutes.hex(SceneRoutes.canonical(list))
    private fun invalid() = StubResponse.error(400, "scene_request_invalid", "请求无效。")
}
