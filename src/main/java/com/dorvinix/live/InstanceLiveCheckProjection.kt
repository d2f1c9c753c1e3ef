/*
 * Validates an audio reply against a projection carried in the response. The projection is
 * base64url-decoded, parsed as JSON and resolved for the account. It must describe exactly this
 * reply's id, hash, byte length and content type before the audio bytes themselves are checked.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.util.Base64

object InstanceLiveCheckProjection {
    /**
     * Only Int or Long pass, so 1.0 or the string "1" fails even when the value equals expected.
     */
    fun exact(value: Any?, expected: Long): Boolean = (value is Int || value is Long) && (value as Number).toLong() == expected

    fun audio(response: LiveCheckHttpResponse, account: CreditInstanceAccount, replyId: String) {
        // Allows 1 to 8192 URL-safe base64 characters with no padding.
        require(response.projection.length in 1..8192 && Regex("[A-Za-z0-9_-]+").matches(response.projection)) { "音频身份信息缺失。" }
        val projection = Base64.getUrlDecoder().decode(response.projection).let { raw ->
            GeneralizationDemoModels.map(StrictReleaseJson.parse(raw, 8192, 128))
        }
        val payload = CreditV3Response.value(projection, account)
        // Set equality, so a missing or extra key fails.
        require(payload.keys == setOf(
            "instanceLiveCheckContractVersion",
            "replyId",
            "audioSha256",
            "byteLength",
            "contentType"
        ) &&
            exact(payload["instanceLiveCheckContractVersion"], 1L) &&
            payload["replyId"] == replyId &&
            payload["audioSha256"] == response.sha256 &&
            exact(payload["byteLength"], response.bytes.size.toLong()) &&
            response.declaredLength == response.bytes.size.toLong() &&
            payload["contentType"] == "audio/mpeg"
        ) { "音频身份或长度校验失败。" }
        LiveCheckPolicy.validateAudio(
            response.bytes,
            response.type,
            response.sha256,
            response.replyId,
            replyId
        )
    }
}
