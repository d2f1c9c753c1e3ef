/*
 * Stores voice samples as one binary record per file, in a subdirectory of root for each scope,
 * and reads them back with strict checks. save validates the name, WAV, source and per-scope
 * count, then writes the record to a temporary file, syncs it and atomically renames it into
 * place. decode re-reads a file within a size bound and checks every header field against the
 * requested scope and id before returning the WAV. list, audio and deleteUnreadable all go through
 * decode, so any file failing a check counts as unreadable. Public methods are synchronized on the
 * instance.
 */
package com.dorvinix.live

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

class VoiceSampleFiles(private val root: File) {

    private fun directory(scope: String): File {
        // Scope must be exactly "offline" or 64 lowercase hex characters, so it can hold no
        // separator or dot segment.
        if (scope != OFFLINE_SCOPE && !HEX.matches(scope))
            throw IllegalArgumentException("客户身份格式无效。")
        val value = File(root, scope)
        // Comparing canonical paths confirms the directory sits directly under root even when
        // links are involved.
        if (value.canonicalFile.parentFile != root.canonicalFile)
            throw IllegalArgumentException("样本目录无效。")
        if (!value.isDirectory && !value.mkdirs())
            throw IllegalStateException("无法建立本机样本目录。")
        return value
    }

    private fun file(scope: String, id: String): File {
        // The round trip rejects malformed ids and also uppercase or non-canonical forms, so only
        // the form save generates maps to a file name.
        if (UUID.fromString(id).toString() != id)
            throw IllegalArgumentException("样本编号无效。")
        return File(directory(scope), "$id.sample")
    }

    private fun paths(scope: String): List<File> {
        val root = directory(scope)
        return (root.listFiles { value -> value.name.endsWith(".sample") } ?: emptyArray()).toList()
    }

    // Record layout: magic, scope, id, name, source, createdAt, consent version, consent text, createdAt, wav size, wav.
    private fun decode(scope: String, id: String): Pair<LocalVoiceSample, ByteArray> {
        val file = file(scope, id)
        // The bound is 8192 bytes above the WAV cap, leaving room for the header fields.
        val bytes = file.inputStream().use { VoiceSamplePolicy.readBounded(it, MAX_FILE_BYTES) }
        DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            if (input.readUTF() != MAGIC || input.readUTF() != scope || input.readUTF() != id)
                throw IllegalArgumentException("样本归属或格式不匹配。")
            val name = VoiceSamplePolicy.validateName(input.readUTF())
            val source = input.readUTF()
            val createdAt = input.readLong()
            require(source in SOURCES && createdAt > 0)
            if (
                input.readUTF() != CONSENT_VERSION ||
                input.readUTF() != CONSENT_TEXT ||
                input.readLong() != createdAt
            ) throw IllegalArgumentException("样本授权记录无效。")
            val wavSize = input.readInt()
            // available() on a byte-array stream is the count of unread bytes, so this rejects
            // both truncated and trailing data.
            require(wavSize in 44..MAX_WAV_BYTES && wavSize == input.available())
            val wav = ByteArray(wavSize)
            input.readFully(wav)
            val details = VoiceSamplePolicy.inspect(wav)
            val sample = LocalVoiceSample(id, name, source, createdAt, details)
            return sample to wav
        }
    }

    @Synchronized
    fun list(scope: String): VoiceSampleListing {
        val samples = mutableListOf<LocalVoiceSample>()
        val damaged = mutableListOf<String>()
        paths(scope).forEach { file ->
            val id = file.name.removeSuffix(".sample")
            // Any exception, from a bad UUID name to a failed WAV inspection, files the id as
            // damaged instead of aborting the listing.
            runCatching { decode(scope, id).first }.onSuccess { samples += it }.onFailure { damaged += id }
        }
        // Newest samples come first.
        return VoiceSampleListing(samples.sortedByDescending { it.createdAt }, damaged)
    }

    @Synchronized
    fun save(scope: String, name: String, source: String, consented: Boolean, wav: ByteArray): LocalVoiceSample {
        if (!consented) throw IllegalArgumentException("请先确认声音本人授权。")
        val validName = VoiceSamplePolicy.validateName(name)
        val wavDetails = VoiceSamplePolicy.inspect(wav)
        require(source in SOURCES)
        // The count covers every .sample file, including damaged ones, so unreadable files still
        // use up the cap.
        if (paths(scope).size >= MAX_SAMPLES)
            throw IllegalArgumentException("每个身份最多20条，请先删除不需要的样本。")
        val sample = LocalVoiceSample(
            UUID.randomUUID().toString(), validName, source,
            System.currentTimeMillis(), wavDetails
        )
        val output = file(scope, sample.id)
        // The .tmp suffix keeps a half-written file out of paths().
        val temporary = File(output.parentFile, "${sample.id}.tmp")
        try {
            FileOutputStream(temporary).use { stream ->
                val data = DataOutputStream(stream)
                data.writeUTF(MAGIC)
                data.writeUTF(scope)
                data.writeUTF(sample.id)
                data.writeUTF(validName)
                data.writeUTF(source)
                data.writeLong(sample.createdAt)
                data.writeUTF(CONSENT_VERSION)
                data.writeUTF(CONSENT_TEXT)
                data.writeLong(sample.createdAt)
                data.writeInt(wav.size)
                data.write(wav)
                data.flush()
                // Syncing before the rename means the final name only ever points at fully written
                // data.
                stream.fd.sync()
            }
            // If the move fails, the exception propagates after finally removes the temporary
            // file.
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move the temporary path no longer exists, so this delete is a
            // no-op.
            temporary.delete()
        }
        return sample
    }

    @Synchronized
    fun audio(scope: String, id: String): ByteArray = decode(scope, id).second

    @Synchronized
    fun delete(scope: String, id: String) {
        // A missing file also makes delete return false and so raises this error.
        if (!file(scope, id).delete()) throw IllegalStateException("样本未删除，请刷新后重试。")
    }

    @Synchronized
    fun deleteUnreadable(scope: String) {
        paths(scope).forEach { file ->
            if (runCatching { decode(scope, file.name.removeSuffix(".sample")) }.isFailure && !file.delete())
                throw IllegalStateException("损坏样本清理失败。")
        }
    }

    private companion object {
        const val MAGIC = "kirin-voice-sample-v1"
        const val OFFLINE_SCOPE = "offline"
        const val CONSENT_VERSION = "voice-sample-consent-v1"
        const val CONSENT_TEXT =
            "我确认这是我本人的声音，或已获得声音本人明确授权，可在当前客户的本机样本库保存和试听。此确认不授权上传、克隆或用于其他客户。"
        /**
         * Equals MAX_WAV_BYTES plus 8192.
         */
        const val MAX_FILE_BYTES = 1056768
        const val MAX_WAV_BYTES = 1048576
        const val MAX_SAMPLES = 20
        val SOURCES = listOf("recording", "fileImport")
        val HEX = Regex("[0-9a-f]{64}")
    }
}
