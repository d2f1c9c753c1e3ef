package com.dorvinix.live.stub

// The stand-in service's playback routes: speech synthesis (ApiClient.speech), answered with
// silent MPEG frames made by code, more frames for a longer text. Speech is charged by characters,
// so it is refused while the service is unpaid.

object PlaybackRoutes {
    fun install(s: StubService) {
        s.route("POST", "/v1/speech") { request ->
            val body = request.json()
            val text = body.optString("text")
            if (text.isBlank() || body.optString("voiceId").isBlank() || body.optInt("rate") != 1) {
                return@route StubResponse.error(400, "invalid_request", "讲稿、音色或语速无效。")
            }
            if (!s.paid) return@route StubResponse.error(402, "insufficient_credits", "语音额度不足。")
            StubResponse.bytes(200, "audio/mpeg", StubAudio.mp3(8 + text.length))
        }
    }
}
