/*
 * Validates decoded preview payloads: a preview catalogue, each item's audio response and its
 * transcript text, throwing an exception on any mismatch. parse checks an exact key set, version
 * 1, false delivery flags and an identity equal to the caller's account, then turns each entry
 * into a ReplyPreviewItem. validateAudio and parseText each take one of those items and require
 * the response to repeat its id, byte count and SHA-256 digest.
 */
package com.dorvinix.live

import java.time.Instant

/** 试听目录、定向音频及试听文字的数据契约校验。 */
object ReplyPreviewWire {
    private fun obj(value: Any?): Map<String, Any?> =
        GeneralizationDemoModels.map(value)
    fun parse(values: Map<String, Any?>, account: CreditInstanceAccount): List<ReplyPreviewItem> {
        require(
            values.keys == setOf(
                "previewContractVersion", "identity", "items", "authenticatedRoom", "liveDelivered", "audienceHeard"
            )
        )
        // The Double check rejects 1.0, which toLong alone would accept; each flag must be the
        // Boolean false.
        require((values["previewContractVersion"] as? Number)?.toLong() == 1L && values["previewContractVersion"] !is Double && values["authenticatedRoom"] == false && values["liveDelivered"] == false && values["audienceHeard"] == false)
        val identity = obj(values["identity"]); require(identity.keys == setOf("tenantId", "tenantInstanceId", "credentialId", "role"))
        require(identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId && identity["credentialId"] == account.credentialId && identity["role"] == account.role)
        val array = values["items"] as? List<*> ?: error("演练列表无效。")
        require(array.size <= 12)
        val items = array.map { value ->
            val fields = obj(value); require(fields.keys == setOf("id", "createdAt", "audioBytes", "audioSha256"))
            val id = fields["id"] as? String ?: error("编号无效。"); CreditRedemptionModels.id(id)
            val created = fields["createdAt"] as? String ?: error("时间无效。")
            // Only strings ending in Z of at most 40 characters pass, and Instant.parse throws on
            // malformed text.
            require(created.length <= 40 && created.endsWith("Z")); Instant.parse(created)
            val bytes = fields["audioBytes"]
            // Only Int or Long counts from 1 to 8,388,608 pass, so the toInt below cannot
            // overflow; a Double such as 5.0 fails.
            require((bytes is Int || bytes is Long) && (bytes as Number).toLong() in 1L..8_388_608L)
            val digest = fields["audioSha256"] as? String ?: error("摘要无效。")
            require(digest.matches(Regex("[a-f0-9]{64}")))
            ReplyPreviewItem(id, created, (bytes as Number).toInt(), digest)
        }
        // One duplicated id rejects the whole list.
        require(items.map { it.id }.distinct().size == items.size)
        return items
    }

    fun validateAudio(response: LiveCheckHttpResponse, item: ReplyPreviewItem) {
        // For an item of 2048 bytes, previewBytes must be "2048", the declared length 2048, the
        // body 2048 bytes with the item's digest, and Cache-Control must list no-store in any
        // letter case.
        require(
            response.code == 200 && response.previewContract == "1" && response.previewBytes == item.audioBytes.toString() && response.declaredLength == item.audioBytes.toLong() && response.bytes.size == item.audioBytes && response.sha256 == item.audioSha256 && response.cacheControl.split(',').any { it.trim().equals("no-store", true) }
        ) { "试听音频身份或长度不匹配。" }
        LiveCheckPolicy.validateAudio(response.bytes, response.type, item.audioSha256, item.id, item.id)
    }

    fun parseText(values: Map<String, Any?>, account: CreditInstanceAccount, item: ReplyPreviewItem): String {
        require(
            values.keys == setOf(
                "previewTextContractVersion",
                "identity",
                "id",
                "text",
                "textSha256",
                "audioSha256",
                "authenticatedRoom",
                "liveDelivered",
                "audienceHeard"
            )
        )
        // Here the version must be Int or Long, and id and audio digest must equal the item's,
        // tying the text to that audio.
        require((values["previewTextContractVersion"] is Int || values["previewTextContractVersion"] is Long) && (values["previewTextContractVersion"] as Number).toLong() == 1L && values["authenticatedRoom"] == false && values["liveDelivered"] == false && values["audienceHeard"] == false && values["id"] == item.id && values["audioSha256"] == item.audioSha256)
        val identity = obj(values["identity"]); require(identity.keys == setOf("tenantId", "tenantInstanceId", "credentialId", "role"))
        require(identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId && identity["credentialId"] == account.credentialId && identity["role"] == account.role)
        val text = values["text"] as? String ?: error("文字无效。")
        // Of the control codes, only tab, line feed and carriage return are allowed.
        require(text.isNotBlank() && text.length <= 1_200 && text.none { it.code < 9 || it.code == 11 || it.code == 12 || it.code in 14..31 || it.code == 127 })
        val encoded = text.toByteArray(Charsets.UTF_8)
        try {
            // The round trip rejects text that UTF-8 cannot encode unchanged, such as a lone
            // surrogate, and the digest is taken over the same bytes.
            require(String(encoded, Charsets.UTF_8) == text && values["textSha256"] == LiveCheckPolicy.hash(encoded))
        } finally {
            // The encoded copy is zeroed even when the check throws.
            encoded.fill(0)
        }
        return text
    }
}
