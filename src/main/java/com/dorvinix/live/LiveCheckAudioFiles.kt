/*
 * Keeps a per-scope folder of temporary reply mp3 files under a cache root. write creates a
 * uniquely named file, delete removes only files that pass the ownership check, and cleanup
 * empties the folder but fails on any foreign entry. Each public method is synchronized on the
 * instance and rechecks that the folder still resolves directly under the canonical root.
 */
package com.dorvinix.live

import java.io.File

internal class LiveCheckAudioFiles(cacheRoot: File, scope: String) {
  private val root = cacheRoot.canonicalFile
  private val directory = File(root, "live-check-$scope")
  init {
    // Scope is either the offline marker or a 64-char lowercase hex digest.
    require(scope == "offline" || scope.matches(Regex("[a-f0-9]{64}")))
    require(directory.canonicalFile.parentFile == root){"本机试听目录超出允许范围。"}
  }
  // A file is ours only if it sits directly in the cache directory and carries a reply mp3 name.
  private fun owned(file: File): Boolean =
    file.parentFile?.canonicalFile == directory.canonicalFile && file.canonicalFile.parentFile == directory.canonicalFile &&
      file.name.matches(Regex("reply-[a-zA-Z0-9_-]+\\.mp3")) && !file.isDirectory
  @Synchronized fun cleanup() {
    require(directory.canonicalFile.parentFile == root){"本机试听目录超出允许范围。"}
    if (!directory.exists())return
    check(directory.isDirectory){"本机试听目录不可用。"}
    val children = checkNotNull(directory.listFiles()){"无法读取上次试听缓存，请检查本机存储。"}
    children.forEach { file ->
      check(owned(file)){"试听缓存含无法自动清理的文件，请检查本机存储。"}
      delete(file)
    }
  }
  @Synchronized fun write(bytes: ByteArray): File {
    check(directory.isDirectory || directory.mkdirs()){"无法准备本机试听缓存。"}
    require(directory.canonicalFile.parentFile == root)
    // The generated name begins with reply- and ends in .mp3, so owned accepts it and delete can
    // later remove it.
    val file = File.createTempFile("reply-", ".mp3", directory)
    try { file.writeBytes(bytes); return file }
    catch(error:Exception){ runCatching { delete(file) }; throw error }
  }
  @Synchronized fun delete(file: File) {
    require(directory.canonicalFile.parentFile == root && owned(file)){"试听缓存路径不属于当前客户。"}
    check(!file.exists() || file.delete()){"临时音频清理失败，已停止新试听；请检查本机存储后重新读取。"}
  }
}
