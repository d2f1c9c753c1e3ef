/*
 * Keeps checkpoint files in one normalized folder, each named from a hash of its scope plus a
 * suffix. Construction creates the folder and records its identity. Later, assertRoot refuses any
 * step once the path is no longer a directory (links not followed) or names a different folder.
 * atomicMove and delete each run that check, then the fault hook, and only then touch the disk.
 */
package com.dorvinix.live.update

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The checkpoint folder: one file per scope and suffix. The folder is created once and must stay
 * the same folder afterwards.
 */
class CheckpointDisk(
    root: Path,
    val faults: DiskFaults,
    private val identity: CheckpointIdentity,
) {
    val root: Path = root.toAbsolutePath().normalize()
    private val rootKey: Any

    init {
        Files.createDirectories(this.root)
        // Having no identity right after creation is refused with the same code as a folder
        // swapped later.
        rootKey = identity.of(this.root) ?: checkpointBad("checkpoint_root_changed")
    }

    fun path(scope: String, suffix: String): Path = root.resolve(hash(scope) + suffix)

    fun exists(path: Path): Boolean = Files.exists(path, LinkOption.NOFOLLOW_LINKS)

    fun identity(path: Path): Any? = identity.of(path)

    fun assertRoot() {
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || identity.of(root) != rootKey) {
            checkpointBad("checkpoint_root_changed")
        }
    }

    fun atomicMove(from: Path, to: Path) {
        assertRoot()
        faults.before(DiskStep.ATOMIC_MOVE, to)
        Files.move(from, to, StandardCopyOption.ATOMIC_MOVE)
    }

    fun delete(path: Path) {
        assertRoot()
        faults.before(DiskStep.DELETE, path)
        Files.deleteIfExists(path)
    }
}
