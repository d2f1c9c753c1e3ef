/*
 * Keeps at most one pending text-control intent per namespace in a small binary file. Access is
 * guarded by a lock object shared by every journal in this process that has the same canonical
 * directory. read parses and checks the file, and write stages a new image in pending.tmp, syncs
 * it and swaps it in through replace. begin records an intent only when none is pending, and clear
 * erases it only if the stored record still equals the caller's.
 */
package com.dorvinix.live

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap

class ServiceToolsJournal(
    root: File,
    val namespace: String,
    private val replace: (File, File) -> Unit = { source, target ->
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
) {
    private val directory = File(root, namespace)
    private val file = File(directory, "text-control.bin")
    private val lock: Any

    init {
        require(namespace.matches(Regex("[a-f0-9]{20}")))
        listOf(root, directory).forEach { current ->
            require(!Files.isSymbolicLink(current.toPath()))
            if (!current.isDirectory) check(current.mkdirs())
        }
        // The canonical check rejects a namespace directory that resolves anywhere other than
        // directly under root.
        require(directory.canonicalFile.parentFile == root.canonicalFile)
        lock = locks.computeIfAbsent(directory.canonicalPath) { Any() }
    }

    private fun validate(value: TextControlIntent) {
        ServiceToolsModels.id(value.requestId)
        require(value.action in setOf("save", "enable", "resume", "disable"))
        ServiceToolsModels.number(value.expectedRevision)
        value.sessionId?.let(ServiceToolsModels::id)
        value.contentRevision?.let { ServiceToolsModels.number(it, 1) }
        value.planId?.let(ServiceToolsModels::id)
        require(value.body.toByteArray(Charsets.UTF_8).size <= 16384 && ServiceToolsModels.validUnicode(value.body))
    }

    fun read(): TextControlIntent? = synchronized(lock) {
        if (!file.exists()) return null
        // Before parsing, the file must not be a symlink, must resolve directly inside the
        // directory and may be at most MAX (32768) bytes.
        require(!Files.isSymbolicLink(file.toPath()) && file.canonicalFile.parentFile == directory.canonicalFile && file.length() <= MAX)
        DataInputStream(file.inputStream().buffered()).use { input ->
            require(input.readInt() == 1)
            val present = input.readBoolean()
            if (!present) {
                // An empty record is exactly the version int plus a false flag, so any trailing
                // byte is rejected.
                require(input.read() == -1)
                return null
            }
            val value = TextControlIntent(
                requestId = input.readUTF(),
                action = input.readUTF(),
                expectedRevision = input.readLong(),
                sessionId = input.readUTF().ifEmpty { null },
                contentRevision = input.readLong().takeIf { it > 0 },
                planId = input.readUTF().ifEmpty { null },
                body = input.readUTF()
            )
            val recorded = input.readUTF()
            require(input.read() == -1)
            validate(value)
            // The recorded hash must equal value.hash for the decoded fields, so a payload whose
            // fields no longer match its hash is refused.
            require(value.hash == recorded)
            return value
        }
    }

    private fun write(value: TextControlIntent?) {
        val staging = File(directory, "pending.tmp")
        require(!Files.isSymbolicLink(staging.toPath()) && !Files.isSymbolicLink(file.toPath()))
        value?.let(::validate)
        staging.outputStream().use { stream ->
            DataOutputStream(stream).use { output ->
                output.writeInt(1)
                output.writeBoolean(value != null)
                value?.let {
                    output.writeUTF(it.requestId)
                    output.writeUTF(it.action)
                    output.writeLong(it.expectedRevision)
                    output.writeUTF(it.sessionId.orEmpty())
                    output.writeLong(it.contentRevision ?: 0)
                    output.writeUTF(it.planId.orEmpty())
                    output.writeUTF(it.body)
                    output.writeUTF(it.hash)
                }
                output.flush()
                // Syncing to disk before replace ensures the swap never exposes a partly written
                // image.
                stream.fd.sync()
            }
        }
        replace(staging, file)
    }

    fun begin(value: TextControlIntent) = synchronized(lock) {
        check(read() == null) { "上一个文字操作仍待核对，请保留原编号。" }
        write(value)
    }

    fun clear(original: TextControlIntent) = synchronized(lock) {
        check(read() == original) { "原记录已改变。" }
        write(null)
    }

    companion object {
        private const val MAX = 32768
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
