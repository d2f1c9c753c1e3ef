/*
 * Performs the library's file operations on the real file system, replacing targets with one
 * atomic move.
 */
package com.dorvinix.live

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object BgmDisk : BgmFileOperations {
    override fun replace(source: File, target: File) {
        Files.move(source.toPath(), target.toPath(),
            StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    /**
     * A file that is already gone counts as deleted.
     */
    override fun delete(file: File) = !file.exists() || file.delete()
}
