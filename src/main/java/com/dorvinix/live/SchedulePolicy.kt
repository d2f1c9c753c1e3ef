/*
 * Validates time-report and quiet-hour inputs and turns them into ReportSchedule and QuietSchedule
 * values. Null inputs take defaults. The first broken rule throws IllegalArgumentException with a
 * user-facing message. The summary functions turn validated schedules back into one-line display
 * text, and both builders share zone for time-zone checks.
 */
package com.dorvinix.live

import java.time.ZoneId

object SchedulePolicy {
    val reportModes = linkedMapOf("interval" to "按间隔报时", "hourly" to "当地每个整点报时")
    const val defaultTemplate = "现在是{hour}点{minute}分。"
    const val defaultTimeZone = "Asia/Shanghai"
    private val timePattern = Regex("""(?:[01][0-9]|2[0-3]):[0-5][0-9]""")

    fun report(
        mode: String? = null,
        interval: String? = null,
        timeZone: String? = null,
        template: String? = null
    ): ReportSchedule {
        val safeMode = mode ?: "interval"
        require(safeMode in reportModes) { "请选择按间隔或当地整点报时。" }
        val seconds = (interval ?: "300").toIntOrNull()
        // An interval of 0 means off; any other value must be 300–86400 seconds, so "299" fails,
        // and so does a non-number such as "5m".
        require(seconds != null && (seconds == 0 || seconds in 300..86_400)) { "报时间隔需为 0 或 300–86400 秒。" }
        val safeTemplate = (template ?: defaultTemplate).trim()
        require(safeTemplate.isNotBlank() && safeTemplate.length <= 200) { "报时模板需为 1–200 个字符。" }
        // After both allowed placeholders are removed, no brace may remain, so "{hour}:{sec}"
        // fails on "{sec}".
        require(!safeTemplate.replace("{hour}", "").replace("{minute}", "").let { '{' in it || '}' in it }) {
            "报时模板仅支持 {hour} 和 {minute} 两种占位符。"
        }
        return ReportSchedule(safeMode, seconds, zone(timeZone ?: defaultTimeZone), safeTemplate)
    }

    fun quiet(
        enabled: Boolean = false,
        start: String? = null,
        end: String? = null,
        timeZone: String? = null
    ): QuietSchedule {
        val safeStart = (start ?: "22:00").trim()
        val safeEnd = (end ?: "08:00").trim()
        require(safeStart.matches(timePattern) && safeEnd.matches(timePattern)) {
            "免打扰起止时间需为 HH:mm，例如 22:00 和 08:00。"
        }
        // Only equal times are rejected; a start later than the end, like the default 22:00–08:00,
        // passes.
        require(safeStart != safeEnd) { "免打扰开始与结束时间不能相同。" }
        return QuietSchedule(enabled, safeStart, safeEnd, zone(timeZone ?: defaultTimeZone))
    }

    /**
     * An interval of 0 reads as off even in hourly mode, because this branch is checked first.
     */
    fun reportSummary(value: ReportSchedule): String = when {
        value.intervalSeconds == 0 -> "报时关闭"
        value.mode == "hourly" -> "每当地整点报时 · ${value.timeZone}"
        else -> "每 ${value.intervalSeconds} 秒报时 · ${value.timeZone}"
    }

    fun quietSummary(value: QuietSchedule): String =
        if (value.enabled) "定时互动免打扰 ${value.start}–${value.end} · ${value.timeZone}" else "定时互动免打扰关闭"

    /**
     * Only ids known to java.time.ZoneId pass, after trimming, and the trimmed id is returned.
     */
    fun zone(raw: String): String {
        val id = raw.trim()
        require(id in ZoneId.getAvailableZoneIds()) {
            "请输入有效的 IANA 时区，例如 Asia/Shanghai。"
        }
        return id
    }
}
