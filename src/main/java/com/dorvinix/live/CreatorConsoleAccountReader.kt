package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

/**
 * Fetches the account endpoint and turns the response into an authorized account whose role is
 * owner or operator.
 */
class CreatorConsoleAccountReader(private val request: () -> LiveCheckHttpResponse) {
    constructor(transport: LiveCheckTransport) : this({
        transport.request("/v1/account", headers = mapOf("X-Kirin-Account-Contract" to "3"))
    })

    fun read(): SceneProtocolAccount {
        val response = request()
        return try {
            // Requires status 200, a JSON media type with parameters ignored, and no-store among
            // the Cache-Control directives.
            require(response.code == 200 && response.type.substringBefore(';').trim().equals("application/json", true) && response.cacheControl.split(',').any { it.trim().equals("no-store", true) })
            val account = SceneProtocolModels.authorizedAccount(SceneProtocolModels.map(StrictReleaseJson.parse(response.bytes, 16_384, 128)))
            require(account.role in setOf("owner", "operator"))
            account
        } finally {
            // The body bytes are zeroed whether parsing succeeds or throws.
            response.bytes.fill(0)
        }
    }
}
