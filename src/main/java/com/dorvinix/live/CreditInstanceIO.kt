/*
 * Adds two overridable NIO calls to the journal I/O base: listing the entries of a root directory
 * and reading a file's basic attributes.
 */
package com.dorvinix.live

import java.io.File
import java.io.IOException
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

internal open class CreditInstanceIO : VoiceCloneJournalIO() {
    @Throws(IOException::class)
    open fun entries(root: File): DirectoryStream<java.nio.file.Path> = Files.newDirectoryStream(root.toPath())
    /**
     * NOFOLLOW_LINKS reports a symbolic link's own attributes rather than its target's.
     */
    @Throws(IOException::class)
    open fun attributes(file: File): BasicFileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
}
