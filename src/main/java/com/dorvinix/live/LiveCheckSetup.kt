/*
 * Bundles one live check's results: capability flags, voices, account and pages. Closing it closes
 * the pages.
 */
package com.dorvinix.live

import org.json.JSONObject

data class LiveCheckSetup(
    val llm: Boolean,
    val tts: Boolean,
    val pages: InstanceLiveCheckPages,
    val voices: List<JSONObject>,
    val voiceError: String?,
    val account: CreditInstanceAccount,
    val availableSpeechCharacters: Long? = null,
    val replyReuseSupported: Boolean = false,
) : AutoCloseable {
    /**
     * Builds new JSON objects on every read, keeping only id, integer revision and name.
     */
    val products: List<JSONObject>
        get() = pages.products.map { JSONObject().put("id", it.id).put("revision", it.revision.toInt()).put("name", it.name) }
    val proof: InstanceLibraryProofV2 get() = pages.proof
    override fun close() = pages.close()
}
