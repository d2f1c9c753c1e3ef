/*
 * Declares the replace and delete steps, which BgmDisk implements on the real file system.
 */
package com.dorvinix.live

import java.io.File

internal interface BgmFileOperations {
    fun replace(source: File, target: File)
    fun delete(file: File): Boolean
}
