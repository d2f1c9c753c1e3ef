/*
 * Binds a confirmed room to an existing creation request by checking its playback state, posting
 * the room body under a permit tied to the body's hash, and verifying the reply. The current
 * callback is checked before sending, handed to the permit and the post, and checked again after
 * verification.
 */
package com.dorvinix.live

class ScenePageRoomFlow(private val api: SceneProtocolApi, private val scenes: SceneProtocolFlow, private val decode: (ByteArray) -> Map<String, Any?>, private val current: () -> Boolean) {
    fun bind(r: SceneProtocolRecord, account: SceneProtocolAccount, origin: String, room: String) {
        val p = scenes.playback(r)
        // Playback must belong to the same account, be supported, have speech replies enabled and
        // be running or paused.
        sceneRequire(p.account == account && p.supported && p.observation.session["platform"] == "douyin" && p.observation.session["sceneSpeechReplies"] == true && p.observation.session["status"] in setOf("running", "paused") && current(), "scene_protocol_identity_changed")
        val b = SceneProtocolCanonical.encode(ScenePageRoomModels.body(r, origin, room)).toByteArray(Charsets.UTF_8); val path = "/v1/session-creations/${r.requestId}/page-room"
        // The encoded body is zeroed in finally whether the post succeeds or throws.
        try {
            val permit = SceneProtocolDispatchPermit(api.clientKey, path, ServiceToolsModels.sha(b), current, SceneProtocolCreationAdmission.requireAccount(account))
            ScenePageRoomModels.verify(decode(api.post(path, b, permit, account, current)), account, r, origin, room); sceneRequire(current(), "scene_protocol_cancelled")
        } finally { b.fill(0) }
    }
}
