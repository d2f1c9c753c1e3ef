/*
 * Defines the exception thrown for clone-flow failures. It keeps a short machine code for callers
 * to branch on and maps each known code to a fixed user-facing message.
 */
package com.dorvinix.live

/**
 * The `when` is only a message lookup. Any unrecognised code, including an empty one, gets the
 * generic fallback message while `code` keeps the original value.
 */
internal class VoiceCloneException(val code: String) : IllegalStateException(
    when (code) {
        "invalid_sample" -> "请使用完整的 WAV PCM16 单声道、16000/24000 Hz、10–300秒文件，最多20,000,000字节。"
        "draft_unavailable" -> "待上传文件已变化或无法读取，请重新选择并确认授权。"
        "storage_full" -> "本机待上传文件达到容量上限，请先移除不再使用的候选。"
        "unsupported_contract" -> "服务尚不支持此音色管理协议，请先更新或核对配置。"
        "identity_changed" -> "连接身份已变化，请重新打开当前客户的音色管理。"
        "invalid_journal" -> "音色操作记录无法完整读取，原文件已保留。"
        "journal_read_invalid" -> "本机音色记录未能完整核对，原文件已保留。不要清空记录或重新提交云端操作。"
        "cleanup_pending" -> "本机文件句柄尚未确认关闭，请先重试清理；不会继续上传。"
        "journal_close_pending" -> "本机音色记录的文件句柄尚未确认关闭，请明确重试关闭；不会继续提交云端请求。"
        "import_busy" -> "上一项文件操作尚未结束，请稍候。"
        "journal_full" -> "本机操作记录已满；请先核对未完成的原操作，不能自动重发。"
        "journal_write_unconfirmed" -> "本机保存结果尚未确认，尚未授权后续云端请求。请核对原编号的本机保存结果。"
        "request_conflict" -> "原操作编号与当前资料不一致，请先核对原操作。"
        "cancelled" -> "本次操作已停止；已发送请求的远端结果仍需按原操作核对。"
        else -> "音色操作未完成，请核对连接、文件与存储。"
    }
)
