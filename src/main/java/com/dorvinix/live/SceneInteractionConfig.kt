/*
 * Holds which of the four scene interaction kinds are switched on and the announcement template
 * for each, checked against the fixed key set in `labels`. `from` reads these from a session map
 * and returns null when boundary interaction is off. `settings` validates and writes the same keys
 * back, including the `interactionAtBoundary` marker that `from` requires. `description` renders a
 * readable summary in label order.
 */
package com.dorvinix.live

data class SceneInteractionConfig(
    val enabled: Set<String>,
    val templates: Map<String, String> = defaults
) {
    fun validate() {
        // `enabled` may be any subset of the four kinds, but `templates` must have exactly those
        // four keys, no more and no fewer.
        sceneRequire(enabled.all { it in labels } && templates.keys == labels.keys, "scene_interaction_settings_invalid")
        for ((key, value) in templates) {
            // Gift templates may use `{user}`, `{gift}` and `{count}`, while the others may use
            // only `{user}`. Once the allowed tokens are removed, any brace that remains fails, so
            // `{gift}` inside a welcome template is rejected.
            val userTokens = if (key == "gift") Regex("\\{(?:user|gift|count)\\}") else Regex("\\{user\\}")
            sceneRequire(
                value.isNotBlank() && value.length <= 600 && ServiceToolsModels.validUnicode(value) &&
                    value.all { it.code >= 32 } && value.replace(userTokens, "").all { it != '{' && it != '}' },
                "scene_interaction_settings_invalid"
            )
            // Length of the template once every placeholder is filled with its longest allowed value
            val longest = value.replace(Regex("\\{(user|gift|count)\\}")) {
                // Worst case is a 100-character name, matching the name limit in
                // `SceneInteractionInput`, and a 7-digit count. The default gift template grows
                // from 30 to 218 characters. A template made of 13 bare `{user}` tokens (78
                // characters) grows to 1300 and fails.
                if (it.groupValues[1] == "count") "1000000" else "字".repeat(100)
            }
            sceneRequire(longest.length <= 1_200, "scene_interaction_settings_invalid")
        }
    }

    fun settings(): Map<String, Any?> {
        validate()
        // Every kind is written as an explicit Boolean because `from` rejects a session that lacks
        // any of them.
        return labels.keys.associateWith { it in enabled }.plus("interactionAtBoundary" to true)
            .plus("interactionTemplates" to templates.toMap())
    }

    val description: String
        get() = "场控互动（段落结束后播报）\n" + labels.entries.joinToString("\n") {
            "${it.value}：${if (it.key in enabled) "开启" else "关闭"}\n${templates[it.key]}"
        }

    companion object {
        val labels = linkedMapOf("welcome" to "进场欢迎", "like" to "点赞感谢", "follow" to "关注感谢", "gift" to "礼物感谢")
        val defaults = mapOf(
            "welcome" to "欢迎 {user} 来到直播间。",
            "like" to "感谢 {user} 的点赞。",
            "follow" to "感谢 {user} 的关注。",
            "gift" to "感谢 {user} 送来的 {count} 个{gift}。"
        )

        fun from(session: Map<String, Any?>): SceneInteractionConfig? {
            if (session["interactionAtBoundary"] != true) {
                // When interaction is off, the session must hold neither key. A leftover template
                // map, or `interactionAtBoundary` stored as false rather than left absent, is
                // rejected instead of ignored.
                sceneRequire(!session.containsKey("interactionTemplates") && !session.containsKey("interactionAtBoundary"), "scene_interaction_settings_invalid")
                return null
            }
            sceneRequire(labels.keys.all { session[it] is Boolean }, "scene_interaction_settings_invalid")
            val templates = SceneProtocolModels.map(session["interactionTemplates"])
            sceneRequire(templates.keys == labels.keys && templates.values.all { it is String }, "scene_interaction_settings_invalid")
            val config = SceneInteractionConfig(
                labels.keys.filter { session[it] == true }.toSet(),
                templates.mapValues { it.value as String }
            )
            // Validation runs on the built config so the session's templates get the same token
            // and length checks as locally built ones.
            config.validate()
            return config
        }

        fun capability(metadata: Map<String, Any?>) {
            sceneRequire(
                metadata["sceneInteractionContractVersion"] == 1 || metadata["sceneInteractionContractVersion"] == 1L,
                "scene_interaction_upgrade_required"
            )
        }
    }
}
