/*
 * Holds the spoken time-report settings for a scene, checks them, and turns them into a settings
 * map or a readable summary. Both settings() and description call validate() first, so a bad
 * instance fails its sceneRequire checks before any output is built. requestExtras rebuilds a
 * config from a loose map and sends it through the same checks.
 */
package com.dorvinix.live

import java.time.ZoneId

data class SceneReportConfig(val intervalSeconds: Int = 300, val mode: String = "interval", val template: String = DEFAULT_TEMPLATE, val timeZone: String = "Asia/Shanghai") {
    fun validate() {
        SceneProtocolContentModels.reportSeconds(intervalSeconds)
        // Only "interval" and "hourly" pass, and "hourly" also needs exactly 3600 seconds, so
        // ("hourly", 300) is rejected.
        sceneRequire(mode in setOf("interval", "hourly") && (mode != "hourly" || intervalSeconds == 3_600), "scene_report_settings_invalid")
        // Template must be trimmed, free of control characters, and use no braces other than {hour} and {minute}.
        sceneRequire(template.isNotBlank() && template == template.trim() && template.length <= 200 && ServiceToolsModels.validUnicode(template) && template.none { it < ' ' || it == '\u007F' || it == '\uFEFF' } && template.replace("{hour}", "").replace("{minute}", "").all { it !in "{}" }, "scene_report_template_invalid")
        // Only region IDs from getAvailableZoneIds pass, so an offset such as "+08:00" is rejected
        // even though ZoneId.of would accept it.
        sceneRequire(timeZone.length <= 100 && timeZone in ZoneId.getAvailableZoneIds(), "scene_report_timezone_invalid")
    }
    fun settings(): Map<String, Any> { validate(); return mapOf("reportIntervalSeconds" to intervalSeconds, "reportMode" to mode, "reportTemplate" to template, "reportTimeZone" to timeZone) }
    val description: String get() {
        validate()
        // Zero short-circuits before the mode is read, so mode and template do not appear in the
        // text.
        if (intervalSeconds == 0) return "报时：关闭"
        // Integer division: 300 gives 5, and 90 gives 1.
        val rhythm = if (mode == "hourly") "每个整点后，在段落结束时播报一次" else "每 ${intervalSeconds / 60} 分钟，在段落结束时播报"
        return "报时：$rhythm\n时区：$timeZone\n模板：$template"
    }
    companion object {
        const val DEFAULT_TEMPLATE = "现在是{hour}点{minute}分。"
        fun requestExtras(settings: Map<String, Any?>): Map<String, Any> {
            // An interval mode with neither a template key nor a zone key yields no extras,
            // whatever reportIntervalSeconds holds.
            if (settings["reportMode"] == "interval" && !settings.containsKey("reportTemplate") && !settings.containsKey("reportTimeZone")) return emptyMap()
            val mode = settings["reportMode"] as? String ?: throw SceneProtocolException("scene_report_settings_invalid")
            val template = settings["reportTemplate"] as? String ?: throw SceneProtocolException("scene_report_settings_invalid")
            val zone = settings["reportTimeZone"] as? String ?: throw SceneProtocolException("scene_report_settings_invalid")
            // The interval is read from the raw value by reportSeconds, then settings() validates
            // the whole set before returning the map.
            return SceneReportConfig(SceneProtocolContentModels.reportSeconds(settings["reportIntervalSeconds"]), mode, template, zone).settings()
        }
    }
}
