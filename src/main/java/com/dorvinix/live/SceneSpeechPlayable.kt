/*
 * Bundles a playback review, speech metadata and a download; closing it closes only the download.
 */
package com.dorvinix.live

import java.io.Closeable

class SceneSpeechPlayable internal constructor(
    val review: SceneProtocolPlayback,
    val metadata: SceneSpeechMetadata,
    val download: SceneSpeechDownload,
) : Closeable {
    override fun close() = download.close()
}
