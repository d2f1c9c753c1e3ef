/*
 * Reports whether a namespace's bundle journal holds an unsettled bind for this session; blank ids
 * and a missing journal never block, while any read failure blocks.
 */
package com.dorvinix.live

import android.content.Context

import java.io.File

internal object AudioBundleBindingBarrier {
    fun blocks(context: Context, profile: ConnectionProfile, sessionId: String): Boolean {
        if (sessionId.isBlank()) return false
        val root = File(context.filesDir, "audio-bundle-journal")
        if (!File(File(root, profile.namespace), "operations.bin").exists()) return false
        return runCatching {
            AudioBundleJournal(root, profile.namespace).all().any {
                it.kind == "bind" && it.targetId == sessionId && AudioBundleJournal.unsettled(it)
            }
        }.getOrDefault(true)
    }
}
