/*
 * Describes a primary voice and up to ten distinct co-host voices that rotate every 1 to 60
 * minutes. value validates and builds a nested map, and hash encodes that map with
 * ServiceToolsJson and passes its UTF-8 bytes to ServiceToolsModels.sha, so both throw on an
 * invalid config.
 */
package com.dorvinix.live

data class VoiceAssignmentConfig(
    val voiceId: String? = null,
    val enabled: Boolean = false,
    val voiceIds: List<String> = emptyList(),
    val rotateMinutes: Int = 10
) {
    /**
     * A valid id has 1 to 200 chars, no leading or trailing whitespace, and no code below 32 or
     * equal to 127.
     */
    private fun isValidVoiceId(value: String): Boolean =
        value.isNotEmpty() &&
            value.length <= 200 && value.trim() == value &&
            ServiceToolsModels.validUnicode(value) &&
            value.none { character ->
                character.code < 32 || character.code == 0x7f
            }

    fun validate() {
        require(voiceId == null || isValidVoiceId(voiceId))
        // Turning co-hosts on needs a primary voice, but the co-host list may be empty.
        require(!enabled || voiceId != null) { "请先选择主播音色。" }
        require(voiceIds.size <= 10 && voiceIds.distinct().size == voiceIds.size && voiceIds.all(::isValidVoiceId)) {
            "副播最多选择10个不同音色。"
        }
        require(rotateMinutes in 1..60) { "轮换间隔为1–60分钟。" }
    }
    fun value(): Map<String, Any?> {
        validate()
        return mapOf(
            "voiceId" to voiceId,
            "cohost" to mapOf(
                "enabled" to enabled,
                "voiceIds" to voiceIds,
                "rotateMinutes" to rotateMinutes
            )
        )
    }
    fun hash(): String = ServiceToolsModels.sha(
        ServiceToolsJson.encode(value()).toByteArray(Charsets.UTF_8)
    )
}
