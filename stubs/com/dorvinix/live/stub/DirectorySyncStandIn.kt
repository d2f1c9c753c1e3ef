package com.dorvinix.live.stub

// Stands in for open(2) and fstat(2) on a directory under Robolectric, whose libcore.io.Linux
// shadow opens every path as a RandomAccessFile (a directory fails with EIO) and answers fstat on a
// descriptor without its path. The product-draft journal (CustomerJournalDirectorySync) opens its
// directory read-only to fsync it: a directory here gets a descriptor of its own, which fstat
// reports with the directory's mode. src/test/resources/robolectric.properties applies it (through
// LstatStandIn, which extends it) to every test: libcore's Linux object lives as long as the
// sandbox, so its shadow cannot change per test.

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
open class DirectorySyncStandIn : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor {
        val file = File(path)
        if ((flags and OsConstants.O_NOFOLLOW) != 0 && Files.isSymbolicLink(file.toPath())) throw ErrnoException("open", OsConstants.ELOOP)
        if (!file.isDirectory) return super.open(path, flags, mode)
        return FileDescriptor().also { directories[it] = path }
    }

    @Implementation
    public override fun fstat(fd: FileDescriptor): StructStat = directories[fd]?.let(::stat) ?: super.fstat(fd)

    companion object {
        private val directories: MutableMap<FileDescriptor, String> = Collections.synchronizedMap(WeakHashMap())
    }
}
