/*
 * Validates the like-triggered question settings and the per-session usage summaries from the
 * server, and turns both into display labels. Raw maps go through read, which checks the keys,
 * applies defaults and range-checks numbers with integer. edited, requireCreation and readSummary
 * all pass their options back through read, so one set of bounds covers every path in.
 */
package com.dorvinix.live

internal object LikeQuestionPolicy {
    /**
     * Lowest contract version that requireCreation accepts for an enabled configuration; a missing
     * version counts as 0 and fails.
     */
    const val minimumContract = 14
    /**
     * readSummary accepts only this exact maxPerSession, and that value then caps every
     * per-session counter.
     */
    const val maxPerSession = 20

    private val optionKeys = setOf("enabled", "minIntervalSeconds", "maxPerHour")
    private val summaryKeys = optionKeys + setOf(
        "maxPerSession", "reservedAttempts", "inFlight", "generated",
        "fallback", "cancelled", "remainingPerSession", "lastReason",
    )
    /**
     * Known lastReason codes and their labels; readSummary rejects any code that is not listed
     * here.
     */
    private val reasons = mapOf(
        "eligible" to "可安排提问",
        "disabled" to "本场未启用",
        "pending" to "已有提问待处理",
        "clock_regressed" to "服务时间待核对",
        "cooldown" to "尚在提问间隔内",
        "hour_limit" to "已到本小时机会限额",
        "session_limit" to "已到本场机会限额",
        "ai_request_limit" to "已到本场共享 AI 请求限额",
        "expired" to "本次提问已过期",
        "reserved" to "已预留提问机会",
        "already_reserved" to "这次提问已处理，不会重复请求",
        "generated" to "问句已生成",
        "fallback" to "已退回点赞感谢",
        "cancelled" to "提问处理已取消",
    )

    /**
     * Accepts only Int or Long and widens to Long before the range check; strings, doubles and
     * null throw. For example, 30 with bounds 60..1800 fails the require.
     */
    private fun integer(value: Any?, min: Int, max: Int): Int {
        val number = (value as? Int)?.toLong() ?: value as? Long
            ?: throw IllegalArgumentException("主动提问数值须为整数。")
        require(number in min.toLong()..max.toLong()) { "主动提问数值超出约定范围。" }
        return number.toInt()
    }

    fun read(values: Map<String, Any?> = emptyMap()): LikeQuestionOptions {
        require(values.keys.all { it in optionKeys }) { "主动提问配置含未知字段。" }
        // An absent key defaults to disabled, but any present non-Boolean value still fails the
        // require below.
        val enabled = if ("enabled" in values) values["enabled"] else false
        require(enabled is Boolean) { "主动提问开关须为明确的开启或关闭。" }
        // A key present with a null value is rejected rather than defaulted.
        return LikeQuestionOptions(
            enabled = enabled,
            minIntervalSeconds = integer(
                if ("minIntervalSeconds" in values) values["minIntervalSeconds"] else 120, 60, 1_800,
            ),
            maxPerHour = integer(if ("maxPerHour" in values) values["maxPerHour"] else 6, 1, 20),
        )
    }

    fun edited(enabled: Boolean, interval: String, hour: String): LikeQuestionOptions {
        // The digit patterns only check the text form, so empty input fails here. read enforces
        // the real bounds: "9999" passes the pattern and then fails 60..1800.
        val isNumber = Regex("""[0-9]{1,4}""")
        require(isNumber.matches(interval) && Regex("""[0-9]{1,2}""").matches(hour)) {
            "间隔和每小时次数须填写整数。"
        }
        return read(mapOf(
            "enabled" to enabled,
            "minIntervalSeconds" to interval.toIntOrNull(),
            "maxPerHour" to hour.toIntOrNull(),
        ))
    }

    fun requireCreation(
        options: LikeQuestionOptions,
        likesEnabled: Boolean,
        facts: String,
        llmConfigured: Boolean,
        contractVersion: Int?,
    ) {
        // The bounds are re-checked even when the feature is disabled. When it is enabled, the
        // requires below fail on the first unmet condition in the order written.
        read(mapOf(
            "enabled" to options.enabled,
            "minIntervalSeconds" to options.minIntervalSeconds,
            "maxPerHour" to options.maxPerHour,
        ))
        if (options.enabled) {
            require((contractVersion ?: 0) >= minimumContract) { "点赞后主动提问需要协议 14 或更新的麒麟服务。" }
            require(likesEnabled) { "请先开启点赞互动，再启用点赞后主动提问。" }
            require(facts.isNotBlank()) { "主动提问需要已确认的商品资料，请先补充并核对。" }
            require(llmConfigured) { "主动提问需要服务已配置真实 AI 模型；未确认可用，未创建场次。" }
        }
    }

    fun readSummary(values: Map<String, Any?>): LikeQuestionSummary {
        // The key sets must match exactly, so a missing or an extra field fails.
        require(values.keys == summaryKeys) { "主动提问摘要字段无法确认。" }
        val options = read(values.filterKeys { it in optionKeys })
        val max = integer(values["maxPerSession"], maxPerSession, maxPerSession)
        val reserved = integer(values["reservedAttempts"], 0, max)
        val inFlight = integer(values["inFlight"], 0, 1)
        val generated = integer(values["generated"], 0, max)
        val fallback = integer(values["fallback"], 0, max)
        val cancelled = integer(values["cancelled"], 0, max)
        val remaining = integer(values["remainingPerSession"], 0, max)
        val reason = values["lastReason"]
        require(reason == null || reason is String && reason in reasons) { "主动提问摘要状态无法确认。" }
        // Each reserved attempt must be in exactly one state. For example, reserved 5 = 1 in
        // flight + 3 generated + 1 fallback + 0 cancelled, which leaves 20 - 5 = 15 remaining.
        require(inFlight + generated + fallback + cancelled == reserved && remaining == max - reserved) {
            "主动提问计数不一致，请刷新核对。"
        }
        return LikeQuestionSummary(
            options,
            max,
            reserved,
            inFlight,
            generated,
            fallback,
            cancelled,
            remaining,
            reason as String?,
        )
    }

    fun settingsLabel(options: LikeQuestionOptions): String = if (!options.enabled) {
        "点赞后主动提问关闭"
    } else {
        "点赞后主动提问 · 间隔 ${options.minIntervalSeconds} 秒 · 每小时最多 ${options.maxPerHour} 次 · 单场最多 20 次"
    }

    /**
     * A null or unknown code gives an empty string instead of throwing.
     */
    fun reasonLabel(reason: String?): String = reason?.let { reasons[it] }.orEmpty()

    fun summaryLabel(summary: LikeQuestionSummary): String =
        "${settingsLabel(summary.options)}\n" +
            "已预留 ${summary.reservedAttempts} / ${summary.maxPerSession} 次机会 · " +
            "剩余 ${summary.remainingPerSession} 次 · 处理中 ${summary.inFlight}\n" +
            "已生成 ${summary.generated} · 已退回感谢 ${summary.fallback} · 已取消 ${summary.cancelled}"
}
