/*
 * Sends or looks up a rehearsal comment for one scene record. It checks the playback account and
 * reply settings, takes the original from the journal, then either fetches its state with a GET or
 * posts its canonical body under a dispatch permit. The reply is checked against the original
 * before the journal remembers it. The account is then read again, so a change during the call
 * fails the request.
 */
package com.dorvinix.live

class SceneCommentFlow(
    private val api: SceneProtocolApi,
    private val scenes: SceneProtocolFlow,
    private val journal: SceneCommentJournal,
    private val decode: (ByteArray) -> Map<String, Any?>,
    private val current: () -> Boolean,
) {
    fun perform(
        r: SceneProtocolRecord,
        question: String? = null,
        resend: Boolean = false,
        page: ScenePageComment? = null,
        expectedAccount: SceneProtocolAccount? = null,
    ): Pair<SceneProtocolPlayback, SceneCommentResult> {
        // A page comment cannot be combined with a question or a resend; without a page, any mix
        // of question and resend is allowed.
        sceneRequire(page == null || question == null && !resend, "scene_comment_invalid")
        val p = scenes.playback(r)
        sceneRequire(p.account.role in setOf("owner", "operator") && current(), "scene_protocol_identity_changed")
        sceneRequire(expectedAccount == null || p.account == expectedAccount, "scene_protocol_identity_changed")
        // Only the sending paths need replies enabled and a running or paused session; a plain
        // status read skips this check.
        if (question != null || resend || page != null) {
            sceneRequire(
                p.supported && p.observation.session["sceneSpeechReplies"] == true &&
                    p.observation.session["status"] in setOf("running", "paused"),
                "scene_reply_not_enabled",
            )
        }
        // A page or a question starts a new journaled original, while a resend or a status read
        // reuses the stored one and fails if none exists.
        val original = when {
            page != null -> journal.beginPage(r, page, current)
            question != null -> journal.begin(r, question, current)
            else -> journal.read(r) ?: throw SceneProtocolException("scene_comment_no_original")
        }
        val raw = if (question == null && !resend && page == null) {
            api.get(original.query, p.account, current)
        } else {
            val bytes = SceneProtocolCanonical.encode(original.body).toByteArray()
            try {
                val permit = SceneProtocolDispatchPermit(
                    api.clientKey, original.path, ServiceToolsModels.sha(bytes), current,
                    SceneProtocolCreationAdmission.requireAccount(p.account),
                )
                api.post(original.path, bytes, permit, p.account, current)
            } finally {
                // Clears the encoded body whether the post succeeds or throws.
                bytes.fill(0)
            }
        }
        // A reply that fails validation throws here, so the journal never remembers it.
        val result = SceneCommentModels.result(decode(raw), p.account, original)
        journal.remember(original)
        val next = scenes.playback(r)
        sceneRequire(next.account == p.account && current(), "scene_protocol_identity_changed")
        return next to result
    }
}
