/*
 * Builds, hashes and checks the page-room request for a creation record. body validates room and
 * origin before building the request map. hash digests a tagged canonical list of request id,
 * scope, expected hash, origin and room. verify re-runs body's checks, compares tenant identity,
 * unwraps the reply and requires every field to echo the request.
 */
package com.dorvinix.live

object ScenePageRoomModels {
    /**
     * Room ids are 6 to 32 digits and not all zeros, so "000000" fails while "000123" passes.
     */
    fun requireRoom(room: String) = sceneRequire(room.matches(Regex("[0-9]{6,32}")) && room.any { it != '0' }, "scene_page_room_invalid")
    fun body(r: SceneProtocolRecord, origin: String, room: String): Map<String, Any?> { requireRoom(room); sceneRequire(origin in setOf("https://buyin.jinritemai.com", "https://buyin.douyinec.com"), "scene_page_room_invalid"); return mapOf("expectedScope" to r.binding.scopeId, "expectedRequestHash" to r.expectedServerHash, "pageOrigin" to origin, "roomId" to room, "confirmed" to true) }
    /**
     * The constant tag is the first list element, so the same fields under a different tag give a
     * different digest.
     */
    fun hash(r: SceneProtocolRecord, origin: String, room: String) = ServiceToolsModels.sha(SceneProtocolCanonical.encode(listOf("kirin-scene-page-room-1", r.requestId, r.binding.scopeId, r.expectedServerHash, origin, room)).toByteArray(Charsets.UTF_8))
    fun verify(raw: Map<String, Any?>, a: SceneProtocolAccount, r: SceneProtocolRecord, origin: String, room: String) {
        // body is called only for its checks; its map is discarded.
        body(r, origin, room); sceneRequire(r.binding.tenantId == a.tenantId && r.binding.tenantInstanceId == a.tenantInstanceId, "scene_protocol_identity_changed")
        val m = SceneProtocolModels.unwrap(raw, a)
        // The reply must have exactly these keys; the version may arrive as Int or Long,
        // bindingHash must equal the locally computed hash, and the three flags must be false, not
        // merely absent.
        sceneRequire(m.keys == setOf("scenePageRoomContractVersion", "creationRequestId", "scopeId", "creationRequestHash", "pageOrigin", "roomId", "bindingHash", "platform", "platformAccountVerified", "roomVerified", "automaticRetry") && (m["scenePageRoomContractVersion"] == 1 || m["scenePageRoomContractVersion"] == 1L) && m["creationRequestId"] == r.requestId && m["scopeId"] == r.binding.scopeId && m["creationRequestHash"] == r.expectedServerHash && m["pageOrigin"] == origin && m["roomId"] == room && m["bindingHash"] == hash(r, origin, room) && m["platform"] == "douyin" && m["platformAccountVerified"] == false && m["roomVerified"] == false && m["automaticRetry"] == false, "scene_page_room_changed")
    }
}
