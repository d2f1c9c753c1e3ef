/*
 * Links a settings JSONObject to SchedulePolicy. defaults fills in missing keys in place. report
 * and quiet read keys as strings and validate them through SchedulePolicy, and putReport and
 * putQuiet write validated schedules back. Report fields sit at the top level, and quiet-hour
 * fields sit in a nested quietHours object.
 */
package com.dorvinix.live

import org.json.JSONObject

object ScheduleSettings {
    fun defaults(value: JSONObject): JSONObject {
        if (!value.has("reportMode")) value.put("reportMode", "interval")
        if (!value.has("reportIntervalSeconds")) value.put("reportIntervalSeconds", 300)
        if (!value.has("reportTimeZone")) value.put("reportTimeZone", SchedulePolicy.defaultTimeZone)
        if (!value.has("reportTemplate")) value.put("reportTemplate", SchedulePolicy.defaultTemplate)
        // A missing or non-object quietHours is replaced by a new defaulted object; keys that are
        // already present are never overwritten.
        val quiet = value.optJSONObject("quietHours") ?: JSONObject()
        if (!quiet.has("enabled")) quiet.put("enabled", false)
        if (!quiet.has("start")) quiet.put("start", "22:00")
        if (!quiet.has("end")) quiet.put("end", "08:00")
        if (!quiet.has("timeZone")) quiet.put("timeZone", SchedulePolicy.defaultTimeZone)
        return value.put("quietHours", quiet)
    }

    fun report(value: JSONObject): ReportSchedule {
        // Absent or JSON-null keys become null so SchedulePolicy applies its default, and a stored
        // number such as 300 is read as the string "300".
        fun s(key: String) = if (value.has(key) && !value.isNull(key)) value.optString(key) else null
        return SchedulePolicy.report(s("reportMode"), s("reportIntervalSeconds"), s("reportTimeZone"), s("reportTemplate"))
    }

    fun quiet(value: JSONObject): QuietSchedule {
        val quietHours = value.optJSONObject("quietHours") ?: JSONObject()
        fun s(key: String) = if (quietHours.has(key) && !quietHours.isNull(key)) quietHours.optString(key) else null
        // enabled falls back to false when it is missing.
        return SchedulePolicy.quiet(quietHours.optBoolean("enabled", false), s("start"), s("end"), s("timeZone"))
    }

    fun putReport(value: JSONObject, report: ReportSchedule) {
        value.put("reportMode", report.mode)
            .put("reportIntervalSeconds", report.intervalSeconds)
            .put("reportTimeZone", report.timeZone)
            .put("reportTemplate", report.template)
    }

    /**
     * The whole quietHours object is replaced, so any other keys it held are dropped.
     */
    fun putQuiet(value: JSONObject, quiet: QuietSchedule) {
        value.put(
            "quietHours",
            JSONObject()
                .put("enabled", quiet.enabled)
                .put("start", quiet.start)
                .put("end", quiet.end)
                .put("timeZone", quiet.timeZone)
        )
    }

    /**
     * Throws on the first invalid field; the parsed schedules are discarded.
     */
    fun validate(value: JSONObject) {
        report(value)
        quiet(value)
    }

    /**
     * Any validation failure gives a fixed prompt to check settings instead of throwing.
     */
    fun summary(value: JSONObject): String = runCatching {
        SchedulePolicy.reportSummary(report(value)) + "\n" + SchedulePolicy.quietSummary(quiet(value))
    }.getOrElse { "定时互动配置待核对，请打开设置检查。" }
}
