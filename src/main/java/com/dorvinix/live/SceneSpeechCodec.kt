/*
 * Turns a SceneSpeechEntry into a versioned binary record with a trailing digest, and parses such
 * records back. encode checks that the entry is consistent, then writes a version tag, the
 * original request fields, a recomputed hash of the original, the state flags, any metadata and,
 * in version 2, a playback block. decode checks the size and digest and reads the fields in the
 * same order. It then re-encodes the result and compares the bytes, so every rule in encode also
 * applies on read. Each failure is reported as SceneProtocolException with code
 * "scene_speech_storage_invalid".
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

object SceneSpeechCodec {
    /**
     * Each optional part is written as a boolean presence flag followed by its fields. decode
     * depends on this exact field order.
     */
    fun encode(entry: SceneSpeechEntry): ByteArray {
        val original = entry.original
        original.validate()
        // A cancelled entry may not carry metadata.
        sceneRequire(!entry.cancelled || entry.metadata == null, "scene_speech_storage_invalid")
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use {
            // The tag depends only on whether playback is present. decode reads the playback block
            // only for tag 2.
            it.writeUTF(if (entry.playback == null) "kirin-scene-speech-1" else "kirin-scene-speech-2")
            // tenantId and tenantInstanceId must be non-null here, or `!!` throws
            // NullPointerException. The binding's fifth field is never written.
            listOf(
                original.binding.endpointHash,
                original.binding.scopeId,
                original.binding.tenantId!!,
                original.binding.tenantInstanceId!!,
                original.creationId,
                original.creationHash,
                original.sessionId,
                original.requestId,
                original.token,
                original.cueHash,
                original.voiceId
            ).forEach(it::writeUTF)
            it.writeInt(original.rate.hundredths)
            it.writeBoolean(original.replacesId != null)
            original.replacesId?.let(it::writeUTF)
            // The stored hash lets decode confirm that the fields it reads rebuild the same
            // original.
            it.writeUTF(original.hash())
            it.writeBoolean(entry.dispatched)
            it.writeBoolean(entry.cancelled)
            it.writeBoolean(entry.metadata != null)
            // Metadata is allowed only on a dispatched entry, must refer to this same original,
            // and must have one of four statuses.
            entry.metadata?.let { metadata ->
                sceneRequire(
                    entry.dispatched &&
                        metadata.original == original &&
                        metadata.status in setOf("generating", "unknown", "ready", "expired"),
                    "scene_speech_storage_invalid"
                )
                // This is called only for its check of profile. The return value is discarded.
                SceneProtocolModels.hash(metadata.profile)
                // A "ready" status requires audio.
                sceneRequire(
                    metadata.status != "ready" || metadata.audio != null,
                    "scene_speech_storage_invalid"
                )
                it.writeUTF(metadata.profile)
                it.writeUTF(metadata.status)
                it.writeBoolean(metadata.audio != null)
                // Audio is allowed only while generating or ready. Its length must lie between 3
                // and 8388608 bytes, inclusive.
                metadata.audio?.let { audio ->
                    sceneRequire(
                        metadata.status in setOf("generating", "ready") &&
                            audio.byteLength in 3..8388608,
                        "scene_speech_storage_invalid"
                    )
                    SceneProtocolModels.hash(audio.sha256)
                    it.writeUTF(audio.sha256)
                    it.writeInt(audio.byteLength)
                }
            }
            // Playback requires a dispatched, uncancelled entry whose metadata profile equals the
            // record's profile.
            entry.playback?.let { record ->
                sceneRequire(
                    entry.dispatched &&
                        !entry.cancelled &&
                        entry.metadata?.profile == record.profile,
                    "scene_speech_storage_invalid"
                )
                SceneProtocolModels.id(record.attemptId)
                SceneProtocolModels.hash(record.audioHash)
                SceneProtocolModels.hash(record.profile)
                // When metadata has audio, its sha256 must equal the playback audioHash.
                entry.metadata?.audio?.let { audio ->
                    sceneRequire(audio.sha256 == record.audioHash, "scene_speech_storage_invalid")
                }
                it.writeUTF(record.attemptId)
                it.writeUTF(record.audioHash)
                it.writeUTF(record.profile)
                it.writeBoolean(record.completed)
            }
        }
        val payload = body.toByteArray()
        // The payload is followed by its 64-byte ASCII digest.
        return payload + ServiceToolsModels.sha(payload).toByteArray(Charsets.US_ASCII)
    }

    /**
     * Rejects every input that encode would not produce exactly.
     */
    fun decode(bytes: ByteArray): SceneSpeechEntry =
        try {
            // 65 is the 64-byte digest plus at least one payload byte. The upper bound caps the
            // work done on oversized input.
            sceneRequire(bytes.size in 65..8192, "scene_speech_storage_invalid")
            val payload = bytes.copyOfRange(0, bytes.size - 64)
            val digest = bytes.copyOfRange(bytes.size - 64, bytes.size)
            sceneRequire(
                digest.contentEquals(ServiceToolsModels.sha(payload).toByteArray(Charsets.US_ASCII)),
                "scene_speech_storage_invalid"
            )
            DataInputStream(ByteArrayInputStream(payload)).use {
                val version = it.readUTF()
                sceneRequire(
                    version == "kirin-scene-speech-1" || version == "kirin-scene-speech-2",
                    "scene_speech_storage_invalid"
                )
                // The fifth binding value is null because encode never stores it. A stored
                // non-null value therefore cannot survive the re-encode comparison.
                val original = SceneSpeechOriginal(
                    SceneProtocolBinding(
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                        it.readUTF(),
                        null
                    ),
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    SceneSpeechRate(it.readInt()),
                    if (it.readBoolean()) it.readUTF() else null
                )
                // The stored hash must match the one recomputed from the decoded fields.
                sceneRequire(it.readUTF() == original.hash(), "scene_speech_storage_invalid")
                val dispatched = it.readBoolean()
                val cancelled = it.readBoolean()
                val metadata = if (!it.readBoolean()) null else SceneSpeechMetadata(
                    original,
                    it.readUTF(),
                    it.readUTF(),
                    if (!it.readBoolean()) null else SceneSpeechAudio(it.readUTF(), it.readInt())
                )
                // Version 1 records end before a playback block.
                val playback = if (version != "kirin-scene-speech-2") null else SceneSpeechPlayRecord(
                    it.readUTF(),
                    it.readUTF(),
                    it.readUTF(),
                    it.readBoolean()
                )
                val entry = SceneSpeechEntry(original, dispatched, metadata, cancelled, playback)
                // Only canonical input is accepted: re-encoding must reproduce it exactly.
                sceneRequire(
                    it.available() == 0 && encode(entry).contentEquals(bytes),
                    "scene_speech_storage_invalid"
                )
                entry
            }
        } catch (error: SceneProtocolException) {
            // Errors raised by the checks pass through unchanged.
            throw error
        } catch (_: Exception) {
            // Other failures, such as EOFException on truncated data or malformed UTF, become the
            // same storage code.
            throw SceneProtocolException("scene_speech_storage_invalid")
        }
}
