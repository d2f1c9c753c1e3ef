/*
 * Parses a voice catalog limited in bytes and nodes and rejects it unless it is marked configured.
 * It requires every item to have a unique, non-blank id, then returns the items except those whose
 * id starts with kirin-clone:.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

object LiveCheckVoiceCatalog {
    const val MAX_BYTES = 4 * 1024 * 1024
    const val MAX_ITEMS = 2000
    private const val MAX_NODES = 60_000

    fun read(bytes: ByteArray): List<Map<String, Any?>> {
        val root = GeneralizationDemoModels.map(StrictReleaseJson.parse(bytes, MAX_BYTES, MAX_NODES))
        // 即使条目为空也必须先确认公共目录已就绪。
        if (root["configured"] != true) throw IllegalArgumentException("公共音色目录尚未就绪。")
        val rawItems = root["items"] as? List<*> ?: throw IllegalStateException("公共音色目录格式无效。")
        if (rawItems.size > MAX_ITEMS) throw IllegalArgumentException("公共音色目录超过读取限额。")
        val identities = HashSet<String>()
        val publicItems = rawItems.map { item ->
            GeneralizationDemoModels.map(item).also { voice ->
                val id = voice["id"] as? String
                // HashSet.add returns false for an id already seen, so a second copy of any id
                // fails the whole catalog, not just that item.
                if (id.isNullOrBlank() || !identities.add(id)) throw IllegalArgumentException("公共音色目录包含无效或重复编号。")
            }
        }
        return publicItems.filterNot { (it["id"] as String).startsWith("kirin-clone:") }
    }
}
