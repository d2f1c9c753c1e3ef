/*
 * Returns the file key of the path itself, not of a link target, or null when nothing exists
 * there.
 */
package com.dorvinix.live.update

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * The file key (device and inode) of the path itself.
 */
object AndroidCheckpointIdentity : CheckpointIdentity {
    override fun of(path: Path): Any? {
        val attributes = try {
            Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        } catch (_: NoSuchFileException) {
            return null
        }
        // A file system without file keys fails here instead of returning null, so null means only
        // an absent path.
        return attributes.fileKey() ?: checkpointBad("checkpoint_identity_unavailable")
    }
}
