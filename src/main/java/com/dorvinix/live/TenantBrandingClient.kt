/*
 * Loads tenant branding in three steps: it reads the account, fetches the branding for that
 * account's tenant instance, then reads the account again. It fails if the account changed, so the
 * branding matches one unchanged account. Each request goes through json, which accepts only a 200
 * application/json response marked no-store and parses it with size limits.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

internal class TenantBrandingClient(private val transport: LiveCheckTransport) {
    private fun json(path: String, headers: Map<String, String>): Map<String, Any?> {
        val response = transport.request(path, headers = headers)
        try {
            val noStore = response.cacheControl.split(',').any {
                it.trim().equals("no-store", ignoreCase = true)
            }
            if (
                response.code != 200 ||
                !response.type.substringBefore(';').trim().equals("application/json", true) ||
                !noStore
            ) {
                throw IllegalArgumentException("客户品牌读取失败。")
            }
            return GeneralizationDemoModels.map(
                StrictReleaseJson.parse(response.bytes, 16_384, 128)
            )
        } finally {
            // Zeroes the response bytes on success and on every throw, including the status check
            // above.
            response.bytes.fill(0)
        }
    }

    private fun account(): CreditInstanceAccount =
        CreditInstanceModels.account(json("/v1/account", mapOf(
            "X-Kirin-Account-Contract" to "2",
        )))

    fun load(): TenantBranding {
        val before = account()
        val brandingJson = json(
            "/v1/branding",
            mapOf(
                "X-Kirin-Branding-Contract" to "1",
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to before.tenantInstanceId,
            ),
        )
        val branding = TenantBrandingWire.parse(brandingJson, before)
        if (account() != before) throw IllegalArgumentException("客户或操作人已变化。")
        return branding
    }
}
