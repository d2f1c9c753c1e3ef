/*
 * Holds one clone-service HTTP result: status, raw bytes and optional string fields that default
 * to empty.
 */
package com.dorvinix.live

/**
 * The data class's generated equality compares the ByteArray by reference, not by content.
 */
@Suppress("ArrayInDataClass")
data class VoiceCloneHttpResponse(
    val code: Int,
    val bytes: ByteArray,
    val cacheControl: String = "",
    val audioSha256: String = "",
    val audioBytes: String = "",
    val cloneScope: String = "",
    val tenantInstance: String = "",
)
