/*
 * Loads one page of distribution earnings for an owner account. It reads the account, requests the
 * page with headers that pin the tenant instance and authorization, rereads the account, and
 * passes the JSON to DistributionWire.parse. Every response goes through json, which checks the
 * content type and caching directive, parses within size limits and zeroes the body afterwards.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

internal class DistributionClient(
    private val request: (String, Map<String, String>) -> LiveCheckHttpResponse,
) {
    constructor(transport: LiveCheckTransport) : this({ path, headers ->
        transport.request(path, headers = headers)
    })

    private fun json(
        path: String,
        headers: Map<String, String>,
    ): Pair<Int, Map<String, Any?>> {
        val response = request(path, headers)
        try {
            // Throws unless the media type is application/json, ignoring parameters such as
            // charset and letter case, and some Cache-Control directive is no-store.
            require(
                response.type.substringBefore(';').trim()
                    .equals("application/json", true) &&
                    response.cacheControl.split(',')
                        .any { it.trim().equals("no-store", true) },
            )
            return response.code to
                SceneProtocolModels.map(
                    StrictReleaseJson.parseSignedIntegers(
                        response.bytes,
                        65536,
                        4096,
                    ),
                )
        } finally {
            // Wipes the body bytes whether parsing succeeded or threw.
            response.bytes.fill(0)
        }
    }

    private fun account(): SceneProtocolAccount {
        val (code, root) = json(
            "/v1/account",
            mapOf("X-Kirin-Account-Contract" to "3"),
        )
        require(code == 200)
        return SceneProtocolModels.authorizedAccount(root)
    }

    fun load(before: String? = null): DistributionPage {
        // Checks the cursor format before any request; the result is discarded, so only a throw
        // matters.
        before?.let(SceneProtocolModels::id)
        val account = account()
        if (account.role != "owner") {
            throw DistributionFailure("distribution_forbidden")
        }
        val cursor = before?.let { "&beforeEventId=$it" }.orEmpty()
        val (code, root) = json(
            "/v1/distribution?limit=20$cursor",
            mapOf(
                "X-Kirin-Distribution-Contract" to "1",
                "X-Kirin-Tenant-Projection-Contract" to "1",
                "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
                "X-Kirin-Expected-Authorization" to account.authorizationId!!,
            ),
        )
        // The account must be unchanged after the request, or the page is rejected as possibly
        // belonging to an old authorization.
        require(account() == account) {
            "客户授权已变化，请重新读取。"
        }
        // Only a 404 whose error code is distributor_not_linked keeps that code; every other
        // non-200 becomes distribution_unavailable.
        if (code != 200) {
            val error = root["error"] as? Map<*, *>
            throw DistributionFailure(
                if (code == 404 &&
                    error?.get("code") == "distributor_not_linked"
                ) "distributor_not_linked"
                else "distribution_unavailable",
            )
        }
        return DistributionWire.parse(root, account)
    }
}
