/*
 * Carries a pending wait's id and remaining time; label ignores both.
 */
package com.dorvinix.live

data class PacingWait(val id: String, val remainingMs: Int) {
    val label: String get() = "段间停顿中 · 等待服务确认下一段"
}
