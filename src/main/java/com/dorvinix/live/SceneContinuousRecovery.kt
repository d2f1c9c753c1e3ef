/*
 * Decides whether generated speech can be played, and turns the exception from a stopped
 * continuous run into a message for the user. `requireReady` picks a failure code from the status,
 * and `message` maps those codes, along with some protocol codes, to a body text followed by a
 * fixed suffix line.
 */
package com.dorvinix.live

object SceneContinuousRecovery {
  /**
   * Only status "ready" with audio passes. A "ready" status without audio falls to the else branch
   * and gets the pending code.
   */
  fun requireReady(status: String, hasAudio: Boolean) {
    val ready = status == "ready" && hasAudio
    sceneRequire(ready, when (status) {
      "expired" -> "scene_continuous_speech_expired"
      "unknown" -> "scene_continuous_speech_unknown"
      "generating" -> "scene_continuous_speech_generating"
      else -> "scene_continuous_speech_pending"
    })
  }

  /**
   * A null error, or one that is not a `SceneProtocolException`, gets the generic body; the two
   * control-pending codes share the same text.
   */
  fun message(error: Throwable?): String {
    val suffix = "未自动重新生成或重新播放。"
    val body = when ((error as? SceneProtocolException)?.code) {
      "scene_continuous_speech_generating" -> "连续播报已停止：本段仍在生成。请读取本场语音记录，查询原编号后再继续。"
      "scene_continuous_control_pending" -> "连续播报已停止：本段进度待确认。请先查询原运行操作，核对是否已经播完。"
      "scene_protocol_control_pending" -> "连续播报已停止：本段进度待确认。请先查询原运行操作，核对是否已经播完。"
      "scene_continuous_speech_expired" -> "连续播报已停止：本段音频已过期。请读取本场语音记录，确认后重新合成本段，可能再次计费。"
      "scene_continuous_speech_unknown" -> "连续播报已停止：本段合成结果未知。请先查询原编号；重新合成可能再次计费，需另行确认。"
      "scene_protocol_identity_changed", "scene_protocol_cancelled" ->
        "连续播报已停止：当前连接或授权已变化，请重新核对当前账号与场次。"
      else -> "连续播报已停止：请读取本场语音记录并查询原编号，核对生成结果与播报进度。"
    }
    return "$body\n$suffix"
  }
}
