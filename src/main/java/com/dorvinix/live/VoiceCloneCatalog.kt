/*
 * Merges public voices with the caller's available cloned voices via VoiceCloneCataloguePolicy,
 * returning the public response's fields with a rewritten items list and configured flag.
 */
package com.dorvinix.live

import org.json.JSONArray
import org.json.JSONObject

internal fun ApiClient.selectableVoices(): JSONObject {
    // Set only when the public request succeeds; otherwise the result starts from an empty object.
    var publicResponse: JSONObject? = null
    val result = VoiceCloneCataloguePolicy.read(
        `public` = {
            val voices = request("/v1/voices")
            publicResponse = voices
            voices.optJSONArray("items").objects().filterNot { it.optString("id")
                .startsWith("kirin-clone:") }
        },
        `private` = {
            VoiceCloneModels.list(VoiceCloneModels.json(request("/v1/voice-clones")))
                .filter { it.available && it.voiceId != null }
                .map { JSONObject().put("id", it.voiceId).put("name", it.name + "（我的云端音色）")
                    .put("provider", "kirin-clone")
                    .put("locale", "und") }
        }
    )
    val catalogue = JSONArray()
    result.items.forEach(catalogue::put)
    val response = publicResponse?.copyJson()
    // Configured when any voice survived the merge or the public response itself reported
    // configured.
    return (response ?: JSONObject()).put(
        "configured",
        result.items.isNotEmpty() || publicResponse?.optBoolean("configured") == true
    ).put("items", catalogue)
}
