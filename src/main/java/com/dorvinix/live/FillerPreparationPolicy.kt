/*
 * Validates filler-phrase settings and preparation requests, and maps service statuses to display
 * labels. Each check uses require, so a failed rule throws IllegalArgumentException carrying a
 * user-facing message. options parses the two numeric text fields into FillerPreparationOptions,
 * and selection vets one voice-and-phrase batch. path runs identity before building the request
 * URL, so an invalid id never reaches the path.
 */
package com.dorvinix.live

internal object FillerPreparationPolicy {
    val terminal = setOf("succeeded", "partial", "failed", "cancelled")
    /**
     * Seven known statuses: the four terminal ones plus three in-progress ones.
     */
    val statuses = terminal + setOf("accepted", "running", "cancelling")
    val itemStatuses = setOf("queued", "in_flight", "cached", "ready", "failed", "cancelled")

    fun options(
        enabled: Boolean,
        phrases: List<String>,
        every: String,
        interval: String
    ): FillerPreparationOptions {
        // toIntOrNull gives null for non-numeric or overflowing text, which the range checks below
        // reject instead of throwing NumberFormatException.
        val everyCount = every.toIntOrNull()
        val intervalSeconds = interval.toIntOrNull()
        require(
            phrases.size <= 3 && phrases.distinct().size == phrases.size &&
                phrases.all { it in FillerPolicy.phrases }
        ) { "请选择不重复的固定过渡短语。" }
        // An empty phrase list is allowed only while disabled.
        require(!enabled || phrases.isNotEmpty()) { "启用时至少选择一条过渡短语。" }
        require(everyCount != null && everyCount in 3..12) { "短语间隔须为3–12个正文段落。" }
        require(intervalSeconds != null && intervalSeconds in 30..300) { "最短时间间隔须为30–300秒。" }
        return FillerPreparationOptions(enabled, phrases.toList(), everyCount, intervalSeconds)
    }

    fun requireService(contract: Int) =
        require(contract >= FillerPolicy.CONTRACT) { "过渡短语需要0.13或更新的麒麟服务。" }

    fun canPrepare(host: FillerPreparationHost): Boolean =
        host.status in setOf("ready", "paused") && host.contentRevision > 0 &&
            host.pacingRevision > 0 && FillerPolicy.routeId(host.sessionId)

    fun selection(voices: List<String>, phrases: List<String>, availableVoices: List<String>) {
        // Caps the voice-by-phrase product: 2 voices and 3 phrases give 6 and pass, while 3 and 3
        // give 9 and fail.
        require(
            voices.isNotEmpty() && phrases.isNotEmpty() && voices.size * phrases.size <= 6 &&
                voices.distinct().size == voices.size && phrases.distinct().size == phrases.size
        ) { "每次请选择1–6个不重复的音色与短语组合。" }
        require(
            voices.all { FillerPolicy.voiceId(it) && it in availableVoices } &&
                phrases.all { it in FillerPolicy.phrases }
        ) { "音色或短语已变化，请重新读取本场状态。" }
    }

    fun identity(value: FillerPreparationIdentity) = require(
        listOf(value.sessionId, value.windowId, value.requestId)
            .all(FillerPolicy::routeId)
    ) { "短语准备身份无效。" }

    fun path(value: FillerPreparationIdentity): String {
        identity(value)
        return "/v1/sessions/${value.sessionId}/fillers/preparations/${value.requestId}"
    }

    /**
     * Statuses outside the known set fall to a generic pending-check label rather than throwing.
     */
    fun statusLabel(status: String): String = when (status) {
        "accepted" -> "等待准备"
        "running" -> "正在准备"
        "succeeded" -> "准备完成"
        "partial" -> "部分成功"
        "failed" -> "准备失败"
        "cancelling" -> "正在取消，传输尚未结束"
        "cancelled" -> "已取消"
        else -> "状态待核对"
    }

    fun itemLabel(status: String): String = when (status) {
        "queued" -> "排队"
        "in_flight" -> "生成中"
        "cached" -> "复用缓存"
        "ready" -> "已准备"
        "failed" -> "失败"
        "cancelled" -> "取消"
        else -> "待核对"
    }
}
