/*
 * Turns raw form strings into a validated InteractionOptions and maps machine reason codes from
 * event handling into Chinese display texts. validate stops at the first bad field by throwing
 * IllegalArgumentException whose message is the user-facing text. eventResult hands the delivery
 * reason of a cancelled merge to outcomeReason. Unknown codes get a fallback text instead of an
 * error.
 */
package com.dorvinix.live

/** Pure helpers for the interaction controls: option validation and user-facing reason texts. */
object InteractionPolicy {
    fun validate(
        merge: String,
        fansClub: Boolean,
        enabled: Boolean,
        keyword: String,
        window: String,
        threshold: String,
    ): InteractionOptions {
        // toIntOrNull yields null for non-numeric or overflowing text, and takeIf turns an
        // out-of-range number into null, so both reach the throw; "11" or "abc" fails, while "0"
        // passes and switches merging off.
        val mergeSeconds = merge.toIntOrNull().takeIf { it != null && it in 0..10 }
            ?: throw IllegalArgumentException("合并短窗须为 0–10 秒，0 表示关闭。")
        val trimmedKeyword = keyword.trim()
        // The keyword is checked and stored trimmed, so "  1 " becomes "1" and whitespace-only
        // input fails as length 0; require also throws IllegalArgumentException.
        require(trimmedKeyword.length in 1..100) { "参与关键词须为 1–100 字符。" }
        val windowSeconds = window.toIntOrNull().takeIf { it != null && it in 10..600 }
            ?: throw IllegalArgumentException("参与窗口须为 10–600 秒。")
        val thresholdCount = threshold.toIntOrNull().takeIf { it != null && it in 2..100 }
            ?: throw IllegalArgumentException("参与人数门槛须为 2–100 人。")
        return InteractionOptions(
            mergeSeconds,
            fansClub,
            ParticipationOptions(enabled, trimmedKeyword, windowSeconds, thresholdCount),
        )
    }

    /**
     * Blank input yields null rather than an empty id, and more than 200 characters after trimming
     * throws.
     */
    fun viewerId(raw: String): String? {
        val trimmed = raw.trim()
        require(trimmed.length <= 200) { "演练观众编号最多 200 字符。" }
        return trimmed.takeIf { it.isNotEmpty() }
    }

    fun eventDescription(autoReply: Boolean, keywordOnly: Boolean): String = if (!autoReply) {
        "本场自动回复关闭。参与人数按有效演练评论独立统计，不依赖自动回复。"
    } else if (keywordOnly) {
        "仅自定义关键词：未命中规则不回商品事实、FAQ或AI。参与人数按有效演练评论独立统计。"
    } else {
        "回答依据本场规则与确认事实；参与人数按有效演练评论独立统计，不依赖回复结果。"
    }

    /**
     * The merge_pending checks that use deliveryStatus run before the when block, so queued or
     * cancelled replace the generic pending text; a cancelled merge with deliveryReason "pause"
     * shows "合并已取消：场次暂停". An unlisted reason falls back to the accepted flag.
     */
    fun eventResult(accepted: Boolean, reason: String, deliveryStatus: String = "", deliveryReason: String = ""): String =
        if (reason == "merge_pending" && deliveryStatus == "queued") "合并回答已加入队列"
        else if (reason == "merge_pending" && deliveryStatus == "cancelled") "合并已取消：${outcomeReason(deliveryReason)}"
        else when (reason) {
        "merged_reply" -> "已合并回答并加入队列"
        "merge_pending" -> "问题已进入合并短窗，等待汇总"
        "merge_duplicate_question" -> "同一问题已在合并窗口中，未重复生成播报"
        "merge_full" -> "合并窗口问题已满，未接收本条"
        "merge_answer_too_long" -> "回答超过合并长度限制，未合并"
        "fan_already_thanked" -> "本场已感谢过此观众，未重复感谢"
        "fan_not_new" -> "本次不是新加入粉丝团，未生成感谢"
        "fan_missing_viewer" -> "缺少稳定观众编号，未生成粉丝团感谢"
        "fan_identity_limit" -> "本场粉丝团身份记录已达上限"
        "duplicate_event" -> "重复事件，已忽略"
        "needs_human_confirmation" -> "需要人工确认资料"
        "forbidden_word" -> "含禁用表达"
        "cooldown" -> "同类互动间隔过短"
        "rate_limited" -> "互动频率已达限制"
        "keyword_no_match" -> "未命中自定义关键词，按独占设置不回复"
        "manual_takeover" -> "人工接管中，自动互动已暂停"
        "queue_full" -> "待播内容已满"
        "feature_disabled" -> "未开启该互动"
        "not_running" -> "场次未运行"
        "service_restart" -> "服务重启，请重新确认后恢复"
        else -> if (accepted) "已加入队列" else "未处理"
    }

    /**
     * Unknown codes, including an empty one, return an empty string, unlike outcomeReason, which
     * returns a hint text.
     */
    fun participationReason(value: String): String = when (value) {
        "participant_counted" -> "已计入本窗口的不同观众人数"
        "participant_duplicate_viewer" -> "此观众已在本窗口计数，人数不重复增加"
        "participant_missing_viewer" -> "未提供稳定观众编号，不计入人数"
        "participant_forbidden_word" -> "参与提示含禁用表达，未计入"
        "participant_limit" -> "本窗口人数记录已达上限"
        else -> ""
    }

    /**
     * Several codes share one text, such as below_threshold and threshold_not_reached, or pause
     * and paused. Any unrecognised value, including an empty one, gets the hint to check the event
     * log.
     */
    fun outcomeReason(value: String): String = when (value) {
        "merge_queued" -> "合并回答已排队"
        "participation_queued" -> "最终人数达到门槛，参与提示已排队"
        "below_threshold" -> "最终人数未达到播报门槛"
        "threshold_not_reached" -> "最终人数未达到播报门槛"
        "service_restart" -> "服务重启"
        "content_change", "merge_content_changed", "content_changed" -> "本场内容已切换"
        "queue_full" -> "待播队列已满"
        "forbidden_word" -> "含禁用表达"
        "manual_takeover", "takeover" -> "人工接管"
        "pause" -> "场次暂停"
        "paused" -> "场次暂停"
        "stop" -> "场次结束"
        "stopped" -> "场次结束"
        else -> "本次未输出，请结合事件记录核对"
    }
}
