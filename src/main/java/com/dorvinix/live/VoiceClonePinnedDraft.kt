/*
 * Holds a draft with its file; closing runs the release action only once, even when close is
 * called concurrently.
 */
package com.dorvinix.live

import java.io.Closeable
import java.io.File

class VoiceClonePinnedDraft(val draft: VoiceCloneDraft, val file: File, private val releaseAction: () -> Unit) : Closeable {
    private var released = false
    @Synchronized override fun close() { if (!released) { released = true; releaseAction() } }
}
