/*
 * Checks every input, then encodes all seven values as one ordered list with ServiceToolsJson and
 * hashes its UTF-8 bytes with ServiceToolsModels.sha to make a request fingerprint.
 */
package com.dorvinix.live

object ServiceToolsApproval {
    fun fingerprint(
        namespace: String,
        sceneId: String,
        contentRevision: Long,
        platform: String,
        planRevision: Long,
        messages: List<String>,
        interval: Int
    ): String {
        // The namespace must be exactly 20 lowercase hex characters, and any failed check throws
        // before hashing.
        require(namespace.matches(Regex("[a-f0-9]{20}")))
        ServiceToolsModels.id(sceneId)
        ServiceToolsModels.number(contentRevision, 1)
        ServiceToolsModels.text(platform, 40)
        ServiceToolsModels.number(planRevision)
        ServiceToolsModels.messages(messages)
        require(interval in 30..3600)
        val encoded = ServiceToolsJson.encode(
            listOf(namespace, sceneId, contentRevision, platform, planRevision, messages, interval)
        )
        return ServiceToolsModels.sha(encoded.toByteArray(Charsets.UTF_8))
    }
}
