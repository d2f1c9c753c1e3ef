package com.dorvinix.live

/**
 * The prepared demo request with its original, the server's review grant and the preview shown
 * before sending.
 */
data class DemoGeneralizationPrepared(
    val request: Map<String, Any?>,
    val original: DemoGeneralizationOriginal,
    val grant: String,
    val preview: Map<String, Any?>
)
