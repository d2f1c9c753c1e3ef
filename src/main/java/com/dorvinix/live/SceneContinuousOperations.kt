/*
 * Declares operations on protocol records and playbacks: reading a playback, finding the latest
 * speech entry for a cue, producing speech metadata by query or by generation, playing it, and
 * acknowledging an original.
 */
package com.dorvinix.live

import java.util.concurrent.ExecutionException

/**
 * latest signals absence with null; play also throws, on interruption or a failed execution.
 */
interface SceneContinuousOperations {
    fun read(record: SceneProtocolRecord): SceneProtocolPlayback
    fun latest(record: SceneProtocolRecord, cue: String): SceneSpeechEntry?
    fun query(review: SceneProtocolPlayback, original: SceneSpeechOriginal): SceneSpeechMetadata
    fun generate(review: SceneProtocolPlayback): SceneSpeechMetadata

    @Throws(InterruptedException::class, ExecutionException::class)
    fun play(review: SceneProtocolPlayback, metadata: SceneSpeechMetadata): SceneSpeechCompletion

    fun acknowledge(
        review: SceneProtocolPlayback,
        original: SceneSpeechOriginal
    ): SceneProtocolPlayback
}
