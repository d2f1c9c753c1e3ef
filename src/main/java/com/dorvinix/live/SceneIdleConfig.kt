/*
 * Holds and checks a scene's idle-prompt settings, which are an interval in seconds and a prompt
 * text. settings() validates the values and then builds the nested map with strongInteraction set
 * to true. from() parses that map shape back. capability() requires a capability map to declare
 * idle contract version 1. Every failure goes through sceneRequire with a fixed error code.
 */
package com.dorvinix.live

import kotlin.text.Charsets

data class SceneIdleConfig(
  val intervalSeconds: Int = 120,
  val text: String = defaultText
) {
  /**
   * The interval must be 120 to 3600 inclusive, so 3600 passes and 3601 fails. The text must be
   * non-blank, at most 600 UTF-16 chars, and free of codes below 32 and of 127.
   */
  fun validate() {
    sceneRequire(
      intervalSeconds >= 120 &&
        intervalSeconds < 3601 &&
        text.isNotBlank() &&
        text.length <= 600 &&
        text.none { it.code < 32 || it.code == 127 } &&
        // The text must survive a UTF-8 round trip unchanged (no lone surrogates).
        (text.toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8) == text),
      "scene_idle_settings_invalid"
    )
  }

  fun settings(): Map<String, Any> {
    // Validating here means an invalid config is never turned into a settings map.
    validate()
    return linkedMapOf(
      "strongInteraction" to true,
      "idleInteraction" to linkedMapOf("enabled" to true, "intervalSeconds" to intervalSeconds, "text" to text)
    )
  }

  val description: String
    get() = "冷场提示：$intervalSeconds 秒未收到新互动后，当前段落播完再插入。\n$text"

  companion object {
    const val defaultText = "还想了解这款商品的哪些信息？可以在评论区告诉我。"

    /**
     * Both Int 1 and Long 1 are accepted because decoded numbers may come back as either type.
     */
    fun capability(c: Map<String, Any?>) = sceneRequire(
      c["sceneIdleContractVersion"] == 1 || c["sceneIdleContractVersion"] == 1L,
      "scene_idle_upgrade_required"
    )

    fun from(settings: Map<String, Any?>): SceneIdleConfig? {
      // A missing idleInteraction key means no idle config and returns null. A present one must
      // match exactly: the same three keys, enabled true, and strongInteraction true.
      if (!settings.containsKey("idleInteraction")) return null
      val idle = SceneProtocolModels.map(settings["idleInteraction"])
      sceneRequire(
        settings["strongInteraction"] == true && idle.keys == setOf("enabled", "intervalSeconds", "text") && idle["enabled"] == true,
        "scene_idle_settings_invalid"
      )
      val interval = idle["intervalSeconds"]
      // The range is checked on the Long value before toInt, so an out-of-range Long cannot wrap
      // into range.
      sceneRequire(
        (interval is Int || interval is Long) && (interval as Number).toLong() in 120..3600 && idle["text"] is String,
        "scene_idle_settings_invalid"
      )
      return SceneIdleConfig(
        (idle["intervalSeconds"] as Number).toInt(),
        idle["text"] as String
      ).also { it.validate() }
    }
  }
}
