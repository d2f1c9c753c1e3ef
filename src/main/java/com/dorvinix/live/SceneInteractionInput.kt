/*
 * Describes one viewer event to announce. `from` parses a decoded body into it, `validate`
 * enforces fields that depend on the event type, and `fields` returns an ordered map that keeps
 * null gift fields.
 */
package com.dorvinix.live

internal data class SceneInteractionInput(
    val type: String,
    val userName: String,
    val giftName: String? = null,
    val giftCount: Int? = null
) {
    fun validate() {
        sceneRequire(type in SceneInteractionConfig.labels && userName.validName(), "scene_interaction_invalid")
        sceneRequire(
            if (type == "gift") giftName?.validName() == true && (giftCount in 1..1_000_000)
            else giftName == null && giftCount == null,
            "scene_interaction_invalid"
        )
    }

    fun fields(): Map<String, Any?> {
        validate()
        return linkedMapOf("type" to type, "userName" to userName, "giftName" to giftName, "giftCount" to giftCount)
    }

    /**
     * The 100-character limit is the same one `SceneInteractionConfig` assumes when bounding
     * expanded templates.
     */
    private fun String.validName() = isNotBlank() && length <= 100 && ServiceToolsModels.validUnicode(this) && all { it.code >= 32 }

    companion object {
        fun from(body: Map<String, Any?>): SceneInteractionInput {
            val count = body["giftCount"]
            // Only Int or Long counts pass, so 3.0 is rejected. The range is checked on the Long
            // before `toInt`, so a value like 5,000,000,000 fails here instead of wrapping.
            sceneRequire(count == null || (count is Int || count is Long) && (count as Number).toLong() in 1..1_000_000, "scene_interaction_invalid")
            val type = body["type"] as? String ?: throw SceneProtocolException("scene_interaction_invalid")
            val userName = body["userName"] as? String ?: throw SceneProtocolException("scene_interaction_invalid")
            // A present `giftName` must be a String. A non-String value fails here rather than
            // being dropped to null by the cast below.
            sceneRequire(body["giftName"] == null || body["giftName"] is String, "scene_interaction_invalid")
            val input = SceneInteractionInput(
                type,
                userName,
                body["giftName"] as? String,
                (count as? Number)?.toInt()
            )
            input.validate()
            return input
        }
    }
}
