/*
 * Sums the sizes of partial WAV files in a scratch directory, or across every namespace directory
 * of a container, and throws on any entry outside the expected layout. count checks the directory
 * placement, and countFiles accepts only regular, non-symlinked files named with a UUID plus the
 * ".part.wav" suffix directly inside each directory.
 */
package com.dorvinix.live

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

object CloneScratchBudget {
    fun count(scratch: File, container: File?): Long {
        // With no container, only the scratch directory itself is counted.
        if (container == null) return countFiles(scratch)
        check(Files.isSymbolicLink(container.toPath()).not() && container.isDirectory)
        val root = container.canonicalFile
        // Scratch must sit directly inside the container, so the container total includes its
        // files.
        check(scratch.canonicalFile.parentFile == root && VoiceClonePolicy.namespace(scratch.name))
        return container.listFiles()?.fold(0L) { total, item ->
            check(VoiceClonePolicy.namespace(item.name) && Files.isSymbolicLink(item.toPath()).not())
            check(item.isDirectory && item.canonicalFile.parentFile == root)
            Math.addExact(total, countFiles(item))
        } ?: error("cannot_list")
    }

    private fun countFiles(root: File): Long {
        check(Files.isSymbolicLink(root.toPath()).not() && root.isDirectory)
        return root.listFiles()?.fold(0L) { total, file ->
            val name = file.name
            check(name.endsWith(".part.wav") && VoiceClonePolicy.uuid(name.removeSuffix(".part.wav")))
            check(Files.isSymbolicLink(file.toPath()).not())
            check(Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS))
            check(file.canonicalFile.parentFile == root.canonicalFile)
            // addExact throws ArithmeticException on Long overflow instead of wrapping to a
            // negative total.
            Math.addExact(total, file.length())
        } ?: error("cannot_list")
    }
}
