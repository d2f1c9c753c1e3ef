/*
 * Holds an owner's cleanup stamps and keep set; count and bytes are recomputed on each read.
 */
package com.dorvinix.live

internal class VoiceCloneCleanupReview internal constructor(
    internal val owner: Any,
    internal val entries: List<VoiceCloneCleanupStamp>,
    internal val keep: Set<String>
) {
    val count: Int get() = entries.size
    val byteCount: Long get() = entries.sumOf(VoiceCloneCleanupStamp::bytes)
}
