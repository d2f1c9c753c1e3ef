/*
 * Sends or looks up one scene interaction for a recorded scene and returns fresh playback together
 * with the decoded result. The role and `current` identity checks run first, and the original
 * request is then taken from the journal. A new input or a resend POSTs that request, while a call
 * with neither only GETs its query. After decoding, the entry is remembered and playback is
 * re-read to confirm the account did not change.
 */
package com.dorvinix.live

internal class SceneInteractionFlow(
    private val api: SceneProtocolApi,
    private val scenes: SceneProtocolFlow,
    private val journal: SceneInteractionJournal,
    private val decode: (ByteArray) -> Map<String, Any?>,
    private val current: () -> Boolean
) {
    fun perform(
        record: SceneProtocolRecord,
        input: SceneInteractionInput? = null,
        resend: Boolean = false
    ): Pair<SceneProtocolPlayback, SceneInteractionResult> {
        val initial = scenes.playback(record)
        // Only the owner and operator roles may use interactions.
        sceneRequire(initial.account.role in setOf("owner", "operator") && current(), "scene_protocol_identity_changed")
        // The enabled and running-or-paused check applies only when something is sent, so a plain
        // lookup still works after the session stops.
        if (input != null || resend) sceneRequire(
            initial.supported && initial.observation.session["sceneSpeechInteractions"] == true &&
                initial.observation.session["status"] in setOf("running", "paused"),
            "scene_interaction_not_enabled"
        )
        // A new input starts a journal entry. Resend and lookup both reuse the stored original and
        // fail when there is none.
        val original = when {
            input != null -> journal.begin(record, input, current)
            resend -> journal.read(record) ?: throw SceneProtocolException("scene_interaction_no_original")
            else -> journal.read(record) ?: throw SceneProtocolException("scene_interaction_no_original")
        }
        val body = if (input == null && !resend) {
            api.get(original.query, initial.account, current)
        } else {
            // Canonical encoding makes the hash in the permit match the exact bytes posted.
            val bytes = SceneProtocolCanonical.encode(original.body).toByteArray(Charsets.UTF_8)
            try {
                api.post(
                    original.path, bytes,
                    SceneProtocolDispatchPermit(api.clientKey, original.path, ServiceToolsModels.sha(bytes), current, SceneProtocolCreationAdmission.requireAccount(initial.account)),
                    initial.account, current
                )
            } finally {
                // The body buffer is zeroed even when the post throws.
                bytes.fill(0)
            }
        }
        val result = SceneInteractionModels.result(decode(body), initial.account, original)
        // The entry is remembered only after the response has decoded into a result.
        journal.remember(original)
        val next = scenes.playback(record)
        sceneRequire(next.account == initial.account && current(), "scene_protocol_identity_changed")
        return next to result
    }
}
