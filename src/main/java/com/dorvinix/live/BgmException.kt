/*
 * Carries a failure code that callers can branch on, and its message is the user-facing Chinese
 * text chosen for that code.
 */
package com.dorvinix.live

internal class BgmException(val code: String) : IllegalStateException(message(code))

/**
 * Codes are matched exactly, and any unknown code, including a misspelled one, falls back to the
 * general local-storage message.
 */
private fun message(code: String) = when (code) {
    "unsupported_audio" ->
        "仅支持可解码、无保护的 MP3 或 AAC/M4A，时长需为 1 秒至 30 分钟。"
    "audio_unavailable" ->
        "音乐文件不可用或仍被占用。请先停止音乐；失效曲目可移除后重新导入。"
    "unsupported_schema" ->
        "音乐库版本暂不支持，原文件已保留。"
    "cleanup_pending" ->
        "音乐文件尚未清理完成，占用空间仍保留，请重试清理。"
    "library_full" ->
        "音乐库已达到 12 首或 200 MiB 占盘限制，请先移除曲目并清理。"
    "decode_timeout" -> "音频检查超时，未保存新曲目。"
    "cancelled" -> "导入已取消，未保存新曲目。"
    "identity_changed" -> "客户身份已变化，请重新打开音乐库。"
    "library_changed" -> "音乐库已更新，请刷新后重新导入。"
    "import_busy" -> "上一项导入仍在结束，请稍候。"
    "track_too_large" -> "单首音乐不能超过 50 MiB。"
    "invalid_manifest" -> "音乐库记录无法完整读取，原文件已保留。"
    else -> "本机存储操作未完成，请检查可用空间后重试。"
}
