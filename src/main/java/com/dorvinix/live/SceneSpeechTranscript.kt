/*
 * Turns the transcript's status into display text: rewritten, answered and asked show both texts,
 * fallback shows text, pending and any other status get fixed notes.
 */
package com.dorvinix.live

data class SceneSpeechTranscript(
    val original: SceneSpeechOriginal,
    val status: String,
    val sourceText: String?,
    val text: String?
) {
    fun display(): String = when (status) {
        "rewritten", "answered", "asked" -> "实际播报文本：\n${text}\n\n来源文本：\n$sourceText"
        "fallback" -> "本次使用原点赞感谢：\n$text"
        "pending" -> "此原请求尚无已确认的生成结果，请保留原编号查询。"
        else -> "此段未使用模型生成（例如报时、资料直接回答或原文播报）。"
    }
}
