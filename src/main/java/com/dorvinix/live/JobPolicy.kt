/*
 * Stateless checks for job handling. They decide which statuses allow a retry, still count as
 * pending, or may be removed from history. They also pick the cleanup text and decide whether a
 * job's audio matches the current script, revision and voice.
 */
package com.dorvinix.live

/** Pure rules for job statuses, prepared audio paths and audio selection. */
object JobPolicy {
    /**
     * matches() requires the whole string to fit, and each id allows 1–100 letters, digits,
     * underscores or hyphens, so dots, extra segments and query strings are rejected.
     */
    private val audioPath = Regex("""/v1/jobs/[A-Za-z0-9_-]{1,100}/audio/[A-Za-z0-9_-]{1,100}""")

    /** Accepts only this service's job audio paths. */
    fun preparedAudioPath(value: String): String {
        require(audioPath.matches(value)) { "已准备音频路径无效；只允许本服务的任务音频路径。" }
        return value
    }

    fun canRetry(status: String): Boolean = status == "failed" || status == "cancelled"

    fun isPending(status: String): Boolean = status == "queued" || status == "running"

    fun canRemoveHistory(status: String): Boolean =
        status in setOf("succeeded", "failed", "cancelled")

    fun cleanupMessage(pending: Boolean): String =
        if (pending) "任务记录已清除，音频文件待服务端清理。"
        else "任务记录已清除，服务已完成对应音频清理。"

    /**
     * All six conditions must hold, so a blank script or voice, or a revision of 0 or less, never
     * matches even when both sides are equal.
     */
    fun audioSelectionMatches(
        jobScript: String,
        jobRevision: Int,
        jobVoice: String,
        script: String,
        revision: Int,
        voice: String,
    ): Boolean =
        jobScript.isNotBlank() &&
            jobScript == script &&
            jobRevision > 0 &&
            jobRevision == revision &&
            jobVoice.isNotBlank() &&
            jobVoice == voice
}
