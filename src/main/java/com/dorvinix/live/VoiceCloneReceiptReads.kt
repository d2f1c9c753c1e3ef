/*
 * Wraps a received operation with its upload and resources, and turns any failed lookup into null.
 */
package com.dorvinix.live

object VoiceCloneReceiptReads {
    fun after(received: CloneOperation, upload: () -> CloneUpload, resources: () -> List<CloneResource>) =
        VoiceCloneOperationView(received, runCatching(upload).getOrNull(), runCatching(resources).getOrNull())
}
