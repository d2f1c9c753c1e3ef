/*
 * Parses an instance content payload as strict JSON, with a larger byte and node budget in detail
 * mode; limit returns the same byte caps that parse applies.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

internal object InstanceContentPayload {
    const val STANDARD_LIMIT = 262_144
    const val DETAIL_LIMIT = 2_097_152

    /**
     * Returns the byte cap that parse enforces for the same mode.
     */
    fun limit(detail: Boolean): Int =
        if (detail) DETAIL_LIMIT else STANDARD_LIMIT

    /**
     * Detail mode allows 2 MiB (2_097_152) and 2048 JSON values. Standard mode allows 256 KiB
     * (262_144) and 512 values.
     */
    fun parse(bytes: ByteArray, detail: Boolean): Map<String, Any?> =
        GeneralizationDemoModels.map(
            StrictReleaseJson.parse(
                bytes = bytes,
                maxBytes = if (detail) DETAIL_LIMIT else STANDARD_LIMIT,
                maxNodes = if (detail) 2_048 else 512
            )
        )
}
