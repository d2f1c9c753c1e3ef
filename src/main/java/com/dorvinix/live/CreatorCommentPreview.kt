/*
 * Parses a versioned page-preview map into a status and a list of name/text comment pairs, then
 * renders it as a fixed disclaimer followed by either the comments or a status-specific message.
 * parse checks the exact key set, version 1 and the source before building anything, and every
 * comment string goes through text. display only reads the stored fields.
 */
package com.dorvinix.live

data class CreatorCommentPreview(val status: String, val comments: List<Pair<String, String>>) {
    fun display(): String {
        val body = when (status) {
            "matched" -> comments.takeIf { it.isNotEmpty() }
                ?.joinToString("\n\n") { "${it.first}\n${it.second}" }
                ?: "当前可见区域没有可读取的评论。"
            "no_container" -> "没有找到可见的评论列表。请先进入直播中控台；页面结构也可能已更新。"
            "multiple_containers" -> "发现多个评论列表，无法确定当前列表，请先在网页中选定直播间。"
            "unsupported_page" -> "当前页面不支持读取评论。"
            "too_large" -> "页面结构超过本次读取上限，请缩小当前列表后重试。"
            else -> "当前页面不支持读取评论。"
        }
        return "仅预览当前页面可见片段，不代表直播间绑定或完整实时弹幕，不会触发自动回复。\n\n$body"
    }

    companion object {
        private val statuses = setOf("matched", "no_container", "multiple_containers", "unsupported_page", "too_large")

        private fun text(value: Any?, limit: Int): String {
            // Length is counted in UTF-16 units, so a 100-character limit counts each surrogate
            // pair as two. Values with leading or trailing whitespace fail rather than being
            // trimmed.
            require(value is String && value.isNotBlank() && value == value.trim() && value.length <= limit)
            require(value.none { it.code < 32 || it.code == 127 })
            // Rejects unpaired surrogates.
            var index = 0
            while (index < value.length) {
                val character = value[index++]
                if (character.isHighSurrogate()) {
                    // A high surrogate consumes the next char, which must be a low surrogate; at
                    // the end of the string pair is false.
                    val pair = index < value.length && value[index++].isLowSurrogate()
                    require(pair)
                } else {
                    require(!character.isLowSurrogate())
                }
            }
            return value
        }

        fun parse(value: Map<String, Any?>): CreatorCommentPreview {
            require(value.keys == setOf("version", "source", "status", "comments") && value["version"] == 1 && value["source"] == "page_preview")
            val status = value["status"] as? String
            require(status in statuses)
            val comments = value["comments"] as? List<*> ?: error("Invalid preview")
            // At most 10 comments, and any status other than "matched" must carry an empty list.
            require(comments.size <= 10 && (status == "matched" || comments.isEmpty()))
            // status is non-null here because membership in statuses excludes null.
            return CreatorCommentPreview(status!!, comments.map {
                val entry = it as? Map<*, *> ?: error("Invalid comment")
                require(entry.keys == setOf("name", "text"))
                text(entry["name"], 100) to text(entry["text"], 1000)
            })
        }
    }
}
