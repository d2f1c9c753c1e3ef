/*
 * Persists one checksummed envelope per protocol record under root, in a file named by binding key
 * and request id. A single lock is shared by every journal instance. begin() refuses to start
 * while a stored entry is still unresolved, then writes a new unresolved item. remember() rewrites
 * a stored item as resolved, but only if its id and hash still match. read() checks the size,
 * exact keys, record identity and checksum before rebuilding the item through factory.
 */
package com.dorvinix.live

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import kotlin.text.Charsets

class SceneInboxJournal<O : SceneInboxItem>(
  private val root: File,
  private val decode: (ByteArray) -> Map<String, Any?>,
  private val family: String,
  private val factory: (SceneProtocolRecord, Map<String, Any?>, Boolean) -> O
) {
  private fun file(record: SceneProtocolRecord): File {
    // Both values are evaluated before they are used in the file name. The root must be a real
    // directory, and a symlinked root is rejected because links are not followed.
    record.binding.key
    SceneProtocolModels.id(record.requestId)
    Files.createDirectories(root.toPath())
    sceneRequire(Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS), "${family}_storage_invalid")
    return File(root, "${record.binding.key}-${record.requestId}.json")
  }

  /**
   * Returns null when no file exists. begin and remember call this while already holding the lock,
   * which works because JVM monitors are reentrant.
   */
  fun read(r: SceneProtocolRecord): O? = synchronized(lock) {
    val file = file(r)
    if (!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) return null
    sceneRequire(
      Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) &&
        file.length() in 1..16384,
      "${family}_storage_invalid"
    )
    // Reads at most one byte past the limit so oversized files are detected.
    val data = FileInputStream(file).use { stream ->
      val buffer = ByteArray(16385)
      var count = 0
      // The buffer is one byte larger than the limit. If the file grows to 20000 bytes after the
      // length check, count stops at 16385, and the size check below rejects it.
      while (count < buffer.size) {
        val next = stream.read(buffer, count, buffer.size - count)
        if (next < 0) break
        count += next
      }
      buffer.copyOf(count).also { buffer.fill(0) }
    }
    sceneRequire(data.size in 1..16384, "${family}_storage_invalid")
    val envelope = try {
      decode(data)
    } finally {
      // The raw bytes are wiped even when decode throws.
      data.fill(0)
    }
    // The checksum is recomputed over the envelope without its checksum key, the same way write
    // derives it before adding that field.
    sceneRequire(
      envelope.keys == setOf("version", "binding", "creationId", "creationHash", "body", "resolved", "checksum") &&
        (envelope["version"] == 1 || envelope["version"] == 1L) &&
        envelope["binding"] == r.binding.key &&
        envelope["creationId"] == r.requestId &&
        envelope["creationHash"] == r.expectedServerHash &&
        envelope["resolved"] is Boolean &&
        envelope["checksum"] == ServiceToolsModels.sha(SceneProtocolCanonical.encode(envelope - "checksum").toByteArray(Charsets.UTF_8)),
      "${family}_storage_invalid"
    )
    factory(
      r,
      SceneProtocolModels.map(envelope["body"]),
      envelope["resolved"] as Boolean
    ).also { it.validate() }
  }

  /**
   * The current callback is checked after the data is synced but before the move, so a cancelled
   * caller leaves the target file untouched.
   */
  private fun write(item: O, current: () -> Boolean) {
    item.validate()
    val target = file(item.record)
    val envelope = linkedMapOf<String, Any?>(
      "version" to 1,
      "binding" to item.record.binding.key,
      "creationId" to item.record.requestId,
      "creationHash" to item.record.expectedServerHash,
      "body" to item.body,
      "resolved" to item.resolved
    )
    val encodedBody = SceneProtocolCanonical.encode(envelope).toByteArray(Charsets.UTF_8)
    val encoded = SceneProtocolCanonical.encode(envelope + ("checksum" to ServiceToolsModels.sha(encodedBody))).toByteArray(Charsets.UTF_8)
    // Written to a temporary file first, then moved atomically over the target.
    val temporary = File(root, "${target.name}.writing")
    // This fails if a .writing file is left over from another or interrupted write.
    sceneRequire(temporary.createNewFile(), "${family}_write_unconfirmed")
    try {
      FileOutputStream(temporary).use {
        it.write(encoded)
        it.fd.sync()
      }
      sceneRequire(current(), "scene_protocol_cancelled")
      Files.move(
        temporary.toPath(),
        target.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING
      )
    } finally {
      encoded.fill(0)
      // The temporary file is removed whether or not the move happened.
      if (temporary.exists()) temporary.delete()
    }
  }

  fun begin(r: SceneProtocolRecord, body: Map<String, Any?>, current: () -> Boolean) = synchronized(lock) {
    val previous = read(r)
    sceneRequire(previous == null || previous.resolved, "${family}_original_pending")
    factory(r, body, false).also { write(it, current) }
  }

  fun remember(o: O) = synchronized(lock) {
    val current = read(o.record)
    // When nothing is stored, current?.id is null and the check fails.
    sceneRequire(
      current?.id == o.id && current?.hash == o.hash,
      "${family}_original_changed"
    )
    // The rewrite uses a cancellation check that is always true.
    write(factory(o.record, o.body, true)) { true }
  }

  companion object {
    /**
     * Lives in the companion object, so writes are serialized across all roots and families.
     */
    private val lock = Any()
  }
}
