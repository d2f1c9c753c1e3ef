/*
 * Forces a directory's entries to stable storage through fsync on a read-only descriptor.
 */
package com.dorvinix.live

import android.system.Os
import android.system.OsConstants
import java.io.File

internal object CustomerJournalDirectorySync {
    fun force(directory: File) {
        try {
            // O_NOFOLLOW rejects a symlink as the final path component, and O_CLOEXEC keeps the
            // descriptor out of exec'd children.
            val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC, 0)
            try {
                creditRequire(OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode), "generalization_demo_storage_invalid")
                Os.fsync(descriptor)
            }
            finally {
                Os.close(descriptor)
            }
        }
        catch (e: Exception) {
            // Any Exception from opening, checking or syncing becomes this single issue code.
            throw CreditIssue("generalization_demo_storage_invalid")
        }
    }
}
