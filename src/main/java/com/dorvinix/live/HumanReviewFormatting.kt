/*
 * Renders values built from strings, booleans, Ints, Longs, lists and string-keyed maps as
 * indented, readable text for a review screen. format walks the value tree through visit, which
 * writes one line per node through line and goes two spaces deeper for list items and map entries.
 * literal quotes every string and escapes control and invisible characters so nothing hidden
 * reaches the reviewer. A per-call RenderBudget, a depth cap and an output-length cap bound the
 * work. Unsupported types, non-string map keys or invalid Unicode stop rendering with a
 * library_human_preview_* code.
 */
package com.dorvinix.live

object HumanReviewFormatting {
    fun literal(value: String): String {
        creditRequire(ServiceToolsModels.validUnicode(value), "library_human_preview_invalid")
        val out = StringBuilder(value.length + 2)
        out.append('"')
        var index = 0
        while (index < value.length) {
            val codePoint = Character.codePointAt(value, index)
            val width = Character.charCount(codePoint)
            when (codePoint) {
                '\\'.code -> out.append("\\\\")
                '"'.code -> out.append("\\\"")
                '\b'.code -> out.append("\\b")
                '\u000C'.code -> out.append("\\f")
                '\n'.code -> out.append("\\n")
                '\r'.code -> out.append("\\r")
                '\t'.code -> out.append("\\t")
                // Invisible code points are escaped per UTF-16 unit so the reviewer can see them.
                else -> if (invisible(codePoint)) {
                    for (offset in 0 until width) {
                        out.append("\\u")
                            .append(value[index + offset].code.toString(16)
                                .padStart(4, '0'))
                    }
                } else {
                    out.appendCodePoint(codePoint)
                }
            }
            index += width
        }
        return out.append('"').toString()
    }

    /**
     * A fresh budget is made on each call, so the limits apply to one rendering; the newline that
     * line adds after the last node is trimmed.
     */
    fun format(value: Any?): String {
        return StringBuilder().also { text ->
            visit(RenderBudget(), text, value, 0)
        }.toString().trimEnd('\n')
    }

    /**
     * Flags the Unicode control, format, line-separator and paragraph-separator categories plus a
     * few fixed code points and ranges; the common whitespace controls never get here because the
     * when in literal handles them first.
     */
    private fun invisible(value: Int): Boolean {
        val type = Character.getType(value)
        return type == Character.CONTROL.toInt() ||
            type == Character.FORMAT.toInt() ||
            type == Character.LINE_SEPARATOR.toInt() ||
            type == Character.PARAGRAPH_SEPARATOR.toInt() ||
            value == 0x034F ||
            value in 0xFE00..0xFE0F ||
            value in 0xE0100..0xE01EF
    }

    private fun line(text: StringBuilder, indent: Int, value: String) {
        repeat(indent) { text.append(' ') }
        text.append(value)
            .append('\n')
    }

    private fun visit(
        budget: RenderBudget,
        text: StringBuilder,
        value: Any?,
        depth: Int,
    ) {
        // Checked before every node, nulls and empty containers included, so at most MAX_ELEMENTS
        // nodes are rendered and depth runs from 0 to MAX_DEPTH, which is 33 levels in all.
        creditRequire(depth <= MAX_DEPTH && budget.advance(), "library_human_preview_too_large")
        val indent = depth * 2
        when (value) {
            null -> line(text, indent, "（空值）")
            is String -> line(text, indent, literal(value))
            is Boolean, is Int, is Long -> line(text, indent, value.toString())
            is List<*> -> if (value.isEmpty()) {
                line(text, indent, "（空列表）")
            } else {
                // Each item gets its own numbered line, counting from 1, and is then rendered one
                // level deeper.
                value.forEachIndexed { position, item ->
                    line(text, indent, "第 ${position + 1} 项")
                    visit(budget, text, item, depth + 1)
                }
            }
            is Map<*, *> -> {
                // Every key must be a String because keys are sorted and shown as text; one key of
                // any other type rejects the whole map.
                creditRequire(value.keys.all { it is String }, "library_human_preview_invalid")
                if (value.isEmpty()) {
                    line(text, indent, "（空对象）")
                } else {
                    // Sorting by key gives the same text for equal maps whatever their iteration
                    // order.
                    value.entries
                        .sortedWith { left, right ->
                            compareValues(left.key as String, right.key as String)
                        }
                        .forEach { (key, item) ->
                            val name = key as String
                            // Known keys show their label with the raw key in parentheses; unknown
                            // keys get a generic label with the key passed through literal, so
                            // hidden characters in keys are escaped too.
                            line(
                                text,
                                indent,
                                (labels[name]?.let { "$it（$name）" } ?: "其他字段（${literal(name)}）") + "：",
                            )
                            visit(budget, text, item, depth + 1)
                        }
                }
            }
            else -> throw CreditIssue("library_human_preview_invalid")
        }
        // Length is checked only after a node is written, so the builder can pass MAX_TEXT by one
        // node's output before the call fails.
        creditRequire(text.length <= MAX_TEXT, "library_human_preview_too_large")
    }

    /**
     * Shared by the whole recursion of one format call; elements counts every node visited.
     */
    private class RenderBudget {
        var elements: Int = 0
        fun advance(): Boolean {
            elements += 1
            return elements <= MAX_ELEMENTS
        }
    }

    private val labels: Map<String, String> = mapOf(
        "id" to "编号",
        "title" to "标题",
        "content" to "话术内容",
        "platform" to "直播平台",
        "scenario" to "直播场景",
        "productId" to "关联商品编号",
        "name" to "商品名称",
        "facts" to "商品事实",
        "details" to "商品详情",
        "faq" to "常见问题",
        "question" to "问题",
        "answer" to "回答",
        "keywords" to "关键词",
        "revision" to "版本",
        "updatedAt" to "更新时间",
        "status" to "任务状态",
        "createdAt" to "创建时间",
        "scriptId" to "原讲稿编号",
        "outputScriptId" to "输出讲稿编号",
        "candidateCount" to "候选数量",
    )
    private const val MAX_DEPTH = 32
    private const val MAX_ELEMENTS = 65_536
    private const val MAX_TEXT = 4_194_304
}
