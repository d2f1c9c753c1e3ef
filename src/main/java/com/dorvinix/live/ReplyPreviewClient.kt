/*
 * Reads reply-preview listings, audio and text for the current account through the transport. Each
 * public call fetches the account before its request and again afterwards, and throws if the two
 * no longer compare equal, so data is returned only for one unchanged account. JSON responses must
 * have status 200, a JSON content type and a no-store cache directive. After the checks and
 * parsing, their raw bytes are zeroed.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

class ReplyPreviewClient(private val transport: LiveCheckTransport) {
    private fun json(path: String, headers: Map<String, String>): Map<String, Any?> {
        val response = transport.request(path, null, false, headers)
        return try {
            require(
                response.code == 200 && response.type.substringBefore(';').trim().equals("application/json", true) &&
                    response.cacheControl.split(',').any { it.trim().equals("no-store", true) }
            ) { "演练服务尚不可用，请核对连接。" }
            // The finally block zeroes the raw response bytes whether the checks and parsing
            // succeed or throw.
            GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 2 * 1024 * 1024, 8192))
        } finally { response.bytes.fill(0) }
    }

    fun account(): CreditInstanceAccount = CreditInstanceModels.account(json("/v1/account", mapOf("X-Kirin-Account-Contract" to "2")))

    private fun headers(account: CreditInstanceAccount) = mapOf(
        "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
        "X-Kirin-Preview-Contract" to "1",
    )

    fun list(): ReplyPreviewListing {
        val account = account()
        // Only the owner and operator roles may list previews; any other role fails before items
        // are requested.
        require(account.role in setOf("owner", "operator")) { "当前操作人无试听权限。" }
        val items = ReplyPreviewWire.parse(json("/v1/reply-preview/items", headers(account)), account)
        // A second account fetch after the items request catches a tenant or role change that
        // happened meanwhile.
        require(account() == account) { "客户或操作人已变化。" }
        return ReplyPreviewListing(account, items)
    }

    fun audio(expected: CreditInstanceAccount, item: ReplyPreviewItem): ByteArray {
        require(account() == expected) { "客户或操作人已变化。" }
        val response = transport.request("/v1/reply-preview/audio/${item.id}", null, true, headers(expected))
        // On success the audio bytes go to the caller uncleared, so wiping them is the caller's
        // job; on any failure they are zeroed before rethrowing.
        return try {
            ReplyPreviewWire.validateAudio(response, item)
            require(account() == expected) { "客户或操作人已变化。" }
            response.bytes
        } catch (error: Exception) { response.bytes.fill(0); throw error }
    }

    fun text(expected: CreditInstanceAccount, item: ReplyPreviewItem): String? {
        require(account() == expected) { "客户或操作人已变化。" }
        val response = transport.request(
            "/v1/reply-preview/text/${item.id}",
            null,
            false,
            headers(expected) + ("X-Kirin-Preview-Text-Contract" to "1"),
        )
        val text = try {
            // A 404 yields null instead of failing, but the listing check below still runs.
            if (response.code == 404) null
            else {
                require(
                    response.code == 200 &&
                        response.type.substringBefore(';').trim().equals("application/json", true) &&
                        response.cacheControl.split(',').any { it.trim().equals("no-store", true) },
                ) { "文字试听不可用。" }
                ReplyPreviewWire.parseText(
                    GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 64 * 1024, 1000)),
                    expected,
                    item,
                )
            }
        } finally { response.bytes.fill(0) }
        // Re-listing confirms the account is unchanged and the item is still listed; a stale item
        // throws even after its text was read.
        val current = list()
        require(current.account == expected && current.items.contains(item)) { "客户或试听记录已变化或过期。" }
        return text
    }
}
