/*
 * Holds the validation and decision rules for live automation settings. Validators either return a
 * parsed number or throw IllegalArgumentException with a user-facing message. The remaining
 * functions are boolean predicates that decide output and AI use.
 */
package com.dorvinix.live

import org.json.JSONObject

object AutomationPolicy {
  const val maxRoleVoices = 10
  val roleNames = linkedMapOf("script" to "正文", "reply" to "问答", "interaction" to "互动", "report" to "报时")
  val matchNames = linkedMapOf("exact" to "完全一致", "contains" to "包含文字", "startsWith" to "以此开头", "endsWith" to "以此结尾")

  /**
   * The literal string "null" is treated like a missing status, as is a blank one.
   */
  fun canOutput(generationStatus: String?) = generationStatus.isNullOrBlank() ||
    generationStatus == "null" || generationStatus == "ready" || generationStatus == "fallback"

  fun voiceForCue(cueVoice: String?, defaultVoice: String): String =
    cueVoice?.takeIf { it.isNotBlank() && it != "null" } ?: defaultVoice

  fun usesAiReplies(autoReply: Boolean, keywordOnly: Boolean, replyMode: String) =
    autoReply && !keywordOnly && replyMode == "ai"

  fun usesAutomaticAI(rewriteMode: String, autoReply: Boolean, keywordOnly: Boolean, replyMode: String, likeQuestions: Boolean = false) =
    rewriteMode == "realtime" || usesAiReplies(autoReply, keywordOnly, replyMode) || likeQuestions

  fun generationDescriptorAllowed(kind: String, source: String?, status: String?): Boolean =
    when (source?.takeIf { it.isNotBlank() && it != "null" }.orEmpty()) {
      "realtime_rewrite" -> kind == "script"
      "ai_reply" -> kind == "reply"
      "ai_like_question" -> kind == "like_question" && status in setOf("waiting", "generating", "ready") ||
          kind == "like" && status == "fallback"
      "" -> kind != "like_question"
      else -> false
    }

  fun validateRun(style: String, limit: String): Int {
    require(style.isNotBlank() && style.length <= 1500) { "改写风格需为 1–1500 个字符。" }
    return limit.toIntOrNull()?.takeIf { it in 1..10_000 }
      ?: throw IllegalArgumentException("本场 AI 请求上限需为 1–10000 的整数。")
  }

  /**
   * Lines are trimmed, blanks dropped and duplicates removed before the limits apply, so 101 raw
   * lines containing one repeat can still pass.
   */
  fun forbiddenLines(value: String): List<String> = value.lineSequence()
    .map(String::trim).filter(String::isNotEmpty).distinct().toList()
    .also { lines ->
      require(lines.size <= 100) { "禁用词最多 100 行。" }
      require(lines.all { it.length <= 80 }) { "每个禁用词最多 80 个字符。" }
    }

  fun validateRule(keyword: String, match: String, priority: String, reply: String): Int {
    require(keyword.isNotBlank() && keyword.length <= 200) { "关键词需为 1–200 个字符。" }
    require(match in matchNames) { "请选择四种字面匹配方式之一。" }
    val number = priority.toIntOrNull()?.takeIf { it in 0..1000 }
      ?: throw IllegalArgumentException("优先级需为 0–1000 的整数，较大者优先。")
    require(reply.isNotBlank() && reply.length <= 5000) { "规则回复需为 1–5000 个字符。" }
    return number
  }

  /**
   * Duplicates are rejected even within the count limit, for example ["a","a"]. An empty selection
   * skips the catalog check.
   */
  fun validateRole(selected: List<String>, catalog: Set<String>) {
    require(selected.size <= maxRoleVoices && selected.distinct().size == selected.size) {
      "每个角色最多选择 10 个不同音色。"
    }
    if (selected.isEmpty()) return
    require(selected.all { it in catalog }) { "有已选音色不在真实目录中，请移除或重新选择。" }
  }

  fun requireRoleCapacity(settings: JSONObject, advertised: Any?) {
    // Counts follow roleNames order, and a missing voiceRoles object or role array counts as zero.
    requireRoleCapacity(roleNames.keys.map { settings.optJSONObject("voiceRoles")?.optJSONArray(it)?.length() ?: 0 }, advertised)
  }

  fun requireRoleCapacity(counts: Collection<Int>, advertised: Any?) {
    // With no advertised capacity, the default is four voices per role. Otherwise only an Int or
    // Long within 1..10 is accepted, so an advertised 12 or a Double fails.
    val maximum = if (advertised == null) 4 else {
      val value = when (advertised) {
        is Int -> advertised.toLong()
        is Long -> advertised
        else -> throw IllegalArgumentException("服务音色数量声明无效，请重新连接。")
      }
      require(value in 1..maxRoleVoices) { "服务音色数量声明无效，请重新连接。" }
      value.toInt()
    }
    counts.forEach { require(it in 0..maximum) { "当前服务每类最多支持 ${maximum} 个音色，请升级服务或调整选择。" } }
  }

  fun audioSelectionAllowed(rewriteMode: String) = rewriteMode != "realtime"
}
