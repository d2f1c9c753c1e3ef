/*
 * Keeps at most one fault notice bound to a PlaybackFaultScope. show stores the scope and a
 * message chosen by reason, where any reason other than "prepare_timeout" gets the progress
 * message. Calls to active or present with a different scope drop the notice. control clears it on
 * start, resume, skip or stop.
 */
package com.dorvinix.live

internal class PlaybackFaultNotice {
    private var scope: PlaybackFaultScope? = null
    private var notice: String? = null

    fun show(value: PlaybackFaultScope, reason: String) {
        scope = value
        notice = "${
            if (reason == "prepare_timeout") {
                "音频准备超过 10 秒"
            } else {
                "播放器进度无法继续确认"
            }
        }，本机已停声并暂停；本段未确认完成。请核对后手动恢复，不会自动重新请求语音。"
    }

    fun control(before: PlaybackFaultScope, after: PlaybackFaultScope, action: String) {
        if (action in listOf("start", "resume", "skip", "stop")) {
            clear()
        } else if (
            action in listOf("pause", "takeover") && scope == before &&
            after.copy(controlEpoch = before.controlEpoch) == before
        ) {
            scope = after
        }
    }

    fun active(value: PlaybackFaultScope): Boolean {
        if (scope != value) clear()
        return notice != null
    }

    fun present(value: PlaybackFaultScope, fallback: String): String =
        if (active(value)) {
            notice?.let {
                // The notice is prepended only to a fallback with the control-unconfirmed prefix;
                // any other fallback is replaced by the notice.
                if (fallback.startsWith("控制未确认。")) "$it $fallback" else it
            } ?: fallback
        } else {
            fallback
        }

    fun clear() {
        scope = null
        notice = null
    }
}
