/*
 * Checks three guards of the creator console on plain maps and a temporary folder.
 * CreatorCommentPreview.parse accepts a page-script result only in one exact shape of keys, value
 * types, status and comment limits. CreatorRoomBinding stays on the first live room it accepts,
 * and any other room closes it for good. CreatorConsoleFiles.clear deletes the console's WebView
 * profile and cache folders, which are chosen by API level, without deleting through links that
 * point outside them.
 */
package com.dorvinix.live

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the console takes from the page's scripts, and what it wipes of the page's profile. */
class CreatorConsoleRulesTest {
    /**
     * Builds a map in the shape parse expects: version as an Int 1, the fixed source, a status,
     * and each comment pair as a name/text map. The extra keys are merged last, so a case can add
     * a key or replace one of these with a different value or type.
     */
    private fun preview(status: String = "matched", vararg comments: Pair<String, String>, extra: Map<String, Any?> = emptyMap()) =
        mapOf("version" to 1, "source" to "page_preview", "status" to status,
            "comments" to comments.map { mapOf("name" to it.first, "text" to it.second) }) + extra

    /**
     * Passes on any thrown exception and does not check its type, so these cases show only that
     * the input was refused.
     */
    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

    @Test
    fun aPreviewIsTakenOnlyInItsExactShape() {
        val read = CreatorCommentPreview.parse(preview("matched", "小王" to "这个多少钱？"))
        assertEquals(listOf("小王" to "这个多少钱？"), read.comments)
        assertTrue(CreatorCommentPreview.parse(preview("no_container")).display().contains("没有找到可见的评论列表"))
        // A single unexpected key is enough to refuse the whole preview, whatever that key holds.
        refused { CreatorCommentPreview.parse(preview(extra = mapOf("url" to "https://buyin.jinritemai.com"))) }
        // The same number as a Long instead of an Int is refused, so parse checks the value's type
        // and not just its numeric value.
        refused { CreatorCommentPreview.parse(preview() + ("version" to 1L)) }
        refused { CreatorCommentPreview.parse(preview("unknown")) }
        // A too_large status that still carries a comment is refused, so parse checks that the
        // status and the comments agree.
        refused { CreatorCommentPreview.parse(preview("too_large", "小王" to "在吗")) }
        // A name with a leading space, a text holding a line break, and eleven comments in one
        // preview are each refused.
        refused { CreatorCommentPreview.parse(preview("matched", " 小王" to "在吗")) }
        refused { CreatorCommentPreview.parse(preview("matched", "小王" to "第一行\n第二行")) }
        refused { CreatorCommentPreview.parse(preview("matched", *Array(11) { "观众$it" to "在吗" })) }
    }

    @Test
    fun theRoomProbeBindsOneLiveRoomForGood() {
        val binding = CreatorRoomBinding()
        // Only a live status can bind; a pending probe is refused.
        refused { binding.accept(mapOf("status" to "pending")) }
        val fresh = CreatorRoomBinding()
        // A new binding is used here so that the refusal above cannot affect this case.
        refused { fresh.accept(mapOf("status" to "live", "roomId" to "000000")) }
        val room = CreatorRoomBinding()
        // Accepting returns the bound room id, and the same id accepted again returns it again.
        assertEquals("7312345678901234567", room.accept(mapOf("status" to "live", "roomId" to "7312345678901234567")))
        assertEquals("7312345678901234567", room.accept(mapOf("status" to "live", "roomId" to "7312345678901234567")))
        // Another room closes the binding: not even the first room is taken again.
        refused { room.accept(mapOf("status" to "live", "roomId" to "7399999999999999999")) }
        refused { room.accept(mapOf("status" to "live", "roomId" to "7312345678901234567")) }
    }

    @Test
    fun clearingWipesTheProfileAndCacheWithoutFollowingLinksOut() {
        val root = Files.createTempDirectory("creator").toFile()
        try {
            val data = File(root, "data")
            val cache = File(root, "cache")
            val outside = File(root, "outside").apply { mkdirs(); File(this, "keep").writeText("keep") }
            File(data, "app_webview_kirin_creator/Default").mkdirs()
            File(data, "app_webview_kirin_creator/Default/Cookies").writeText("session")
            // The profile holds a symbolic link to a folder outside it; clear must remove the link
            // and leave the folder's file in place.
            Files.createSymbolicLink(File(data, "app_webview_kirin_creator/Default/link").toPath(), outside.toPath())
            File(cache, "webview_kirin_creator/Cache").mkdirs()
            File(data, "app_webview/Default").mkdirs()
            // At API 35 only the suffixed console folders are removed, so the unsuffixed
            // app_webview folder survives until the API 27 call below.
            CreatorConsoleFiles.clear(data, cache, 35)
            assertFalse(File(data, "app_webview_kirin_creator").exists())
            assertFalse(File(cache, "webview_kirin_creator").exists())
            assertTrue(File(outside, "keep").exists())
            // Before API 28 the console's WebView has no suffix and uses the default folders.
            assertTrue(File(data, "app_webview").exists())
            CreatorConsoleFiles.clear(data, cache, 27)
            assertFalse(File(data, "app_webview").exists())
        } finally {
            root.deleteRecursively()
        }
    }
}
