/*
 * Thin wrappers over the filesystem used to create scene files: a directory identity from lstat,
 * read and directory streams, FileChannel-backed writers, an atomic replacing move, and delete.
 * The caller owns each writer returned by openWrite or openSync and must close it.
 */
package com.dorvinix.live

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

open class SceneCreationIO {
    // 目录身份由设备号与 inode 组成；不是目录或 inode 无效时抛出 IOException。
    @Throws(ErrnoException::class, IOException::class)
    open fun identity(file: File, attributes: BasicFileAttributes): Any {
        // lstat does not follow symbolic links, so a link to a directory fails the S_ISDIR check
        // and is rejected.
        val status = Os.lstat(file.path)
        if (status.st_ino <= 0 ||
            !(OsConstants.S_ISDIR(status.st_mode) && attributes.isDirectory)
        ) {
            throw IOException()
        }
        // Two paths to the same directory give equal results, because the data class compares
        // device and inode.
        return DirectoryID(status.st_dev, status.st_ino)
    }

    open fun openRead(file: File): InputStream = Files.newInputStream(file.toPath())

    @Throws(IOException::class)
    open fun openDirectory(file: File): DirectoryStream<Path> = Files.newDirectoryStream(file.toPath())

    /**
     * CREATE_NEW throws if the file already exists. openSync needs an existing file and does not
     * truncate it.
     */
    @Throws(IOException::class)
    open fun openWrite(file: File): SceneCreationWriter = writer(
        FileChannel.open(file.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
    )

    @Throws(IOException::class)
    open fun openSync(file: File): SceneCreationWriter = writer(
        FileChannel.open(file.toPath(), StandardOpenOption.WRITE),
    )

    private fun writer(channel: FileChannel) = object : SceneCreationWriter {
        override fun write(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            // A single FileChannel.write may write only part of the buffer, so the loop runs until
            // the buffer is empty.
            while (buffer.hasRemaining()) channel.write(buffer)
        }

        override fun sync() {
            // true forces metadata to storage as well as content.
            channel.force(true)
        }

        override fun close() {
            channel.close()
        }
    }

    @Throws(IOException::class)
    open fun replace(source: File, target: File) {
        // With ATOMIC_MOVE, the move throws instead of falling back to a copy when it cannot be
        // done atomically.
        Files.move(
            source.toPath(),
            target.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    @Throws(IOException::class)
    open fun delete(file: File) {
        Files.delete(file.toPath())
    }

    private data class DirectoryID(val device: Long, val inode: Long)
}
