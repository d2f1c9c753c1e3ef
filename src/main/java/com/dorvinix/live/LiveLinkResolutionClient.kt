/*
 * Resolves a live share link through the service. It first requires an owner or operator account
 * and matching capability contract versions, then posts the link and parses the reply. The account
 * is fetched again before posting and after parsing, and it must equal the first one, so an
 * identity change at any point aborts. Each response goes through json, which demands a fresh JSON
 * reply and zeroes the raw bytes afterwards.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.net.URISyntaxException

class LiveLinkResolutionClient(private val transport: LiveCheckTransport) {
    private fun json(
        path: String,
        body: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
    ): Map<String, Any?> {
        val response = transport.request(path, body, headers = headers)
        try {
            // A reply counts only with status 200, a JSON media type ignoring parameters such as
            // charset, and a no-store Cache-Control directive. Anything else fails with one
            // generic message.
            val fresh = response.code == 200
                && response.type.substringBefore(';').trim().equals("application/json", ignoreCase = true)
                && response.cacheControl.split(',').any { it.trim().equals("no-store", ignoreCase = true) }
            if (!fresh) throw IllegalArgumentException("解析未完成，请核对服务连接、权限及链接后重试。")
            return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 16_384, 256))
        } finally {
            // Runs on success and on failure, so the raw bytes are wiped even when parsing throws.
            response.bytes.fill(0)
        }
    }

    private fun account(): CreditInstanceAccount =
        CreditInstanceModels.account(json("/v1/account", headers = mapOf("X-Kirin-Account-Contract" to "2")))

    @Throws(URISyntaxException::class)
    fun resolve(input: LiveShareLink.Candidate): LiveLinkResolution {
        val first = account()
        if (first.role !in setOf("owner", "operator")) {
            throw IllegalArgumentException("当前账号没有链接解析权限。")
        }
        val capabilities = json("/v1/capabilities")
        if (!InstanceLiveCheckProjection.exact(capabilities["accountIdentityContractVersion"], 2L)
            || !InstanceLiveCheckProjection.exact(capabilities["tenantProjectionContractVersion"], 1L)
            || !InstanceLiveCheckProjection.exact(capabilities["liveLinkResolutionContractVersion"], 1L)
        ) throw IllegalArgumentException("请升级到支持直播链接解析的服务。")
        // Rejects unsafeLegacyIdentity with any value other than false, while an absent key
        // passes.
        require(!(capabilities.containsKey("unsafeLegacyIdentity") && capabilities["unsafeLegacyIdentity"] != false))
        val liveLinkDescriptor = LiveLinkResolutionWire.protocol(capabilities)
        if (account() != first) throw IllegalArgumentException("客户身份已变化，请重新核对。")
        val body = ServiceToolsJson.encode(mapOf("platform" to input.platform, "url" to input.url))
            .toByteArray(Charsets.UTF_8)
        val payload = try {
            json("/v1/live-links/resolve", body, mapOf(
                "X-Kirin-Live-Link-Contract" to liveLinkDescriptor.toString(),
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to first.tenantInstanceId,
            ))
        } finally { body.fill(0) }
        val parsed = LiveLinkResolutionWire.parse(payload, first, input, liveLinkDescriptor)
        if (account() != first) throw IllegalArgumentException("客户身份已变化，请重新核对。")
        return parsed
    }
}
