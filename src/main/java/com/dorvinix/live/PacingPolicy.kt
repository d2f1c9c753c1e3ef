/*
 * Checks pacing input and playback wait state against fixed limits, raising
 * IllegalArgumentException through require with a user-facing message. The settings code sends raw
 * values through validate, and a wait read from the service goes through validateWait.
 */
package com.dorvinix.live

internal object PacingPolicy {
    const val minimumContract = 12

    fun validate(enabled: Boolean, base: String, variation: String): PacingOptions {
        val pause = base.toIntOrNull()
        val jitter = variation.toIntOrNull()
        // A non-numeric string gives null, which is outside the range, so require fails and the !!
        // below cannot throw; "1900" fails here too.
        require(pause in 0..1_800) { "基础停顿须为0–1800毫秒的整数。" }
        require(jitter in 0..200) { "随机幅度须为0–200毫秒的整数。" }
        return PacingOptions(enabled, pause!!, jitter!!)
    }

    fun requireService(options: PacingOptions, contract: Int?) {
        // Disabled options always pass; enabled options need contract 12 or higher, and a null
        // contract counts as 0.
        require(!options.enabled || (contract ?: 0) >= minimumContract) {
            "段间停顿需要0.12或更新的麒麟服务，请先升级服务。"
        }
    }

    /**
     * Clamps the delay, so 30 gives 80 and 1200 gives 500.
     */
    fun pollDelay(remainingMs: Int): Long = remainingMs.coerceIn(80, 500).toLong()

    fun canSkip(status: String, hasCue: Boolean, hasWait: Boolean): Boolean {
        return status in listOf("running", "paused") && hasCue && !hasWait
    }

    fun validateWait(
        id: String,
        reason: String,
        generation: Long,
        duration: Int,
        remaining: Int,
        contentRevision: Long,
        settingsRevision: Long,
        hasCue: Boolean,
        status: String,
    ) {
        // A wait is accepted only while running with no current cue, and remaining must not exceed
        // duration.
        require(
            id.isNotBlank() &&
                id.length <= 100 &&
                reason in listOf("segment_boundary", "paragraph_boundary", "cycle_boundary") &&
                generation >= 0 &&
                duration in 0..2_400 &&
                remaining in 0..duration &&
                contentRevision >= 1 &&
                settingsRevision >= 1 &&
                !hasCue &&
                status == "running"
        ) {
            "段间等待状态无法确认，请暂停并重新读取场次。"
        }
    }

    fun summary(options: PacingOptions): String {
        if (!options.enabled) return "段间停顿关闭"
        return "段间停顿 ${options.basePauseMs} 毫秒 · 随机幅度 ${options.variationMs} 毫秒"
    }
}
