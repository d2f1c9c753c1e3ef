package com.dorvinix.live

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/**
 * Wipes the creator console's WebView profile (cookies, local storage and cache), so nothing of a
 * login outlives the console. From API 28 the console's WebView uses the data-directory suffix
 * kirin_creator; below that it uses the default WebView directories. Throws if anything stays.
 */
object CreatorConsoleFiles {
    fun clear(dataDir: File, cacheDir: File, sdk: Int) {
        val suffixed = sdk >= 28
        remove(File(dataDir, if (suffixed) "app_webview_kirin_creator" else "app_webview"))
        remove(File(cacheDir, if (suffixed) "webview_kirin_creator" else "WebView"))
    }

    // Links are removed as links; nothing outside the profile is followed into.
    private fun remove(root: File) {
        val path = root.toPath()
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return
        Files.walkFileTree(path, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(directory: Path, failure: IOException?): FileVisitResult {
                if (failure != null) throw failure
                Files.delete(directory)
                return FileVisitResult.CONTINUE
            }
        })
        check(!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) { "WebView profile not cleared" }
    }
}
