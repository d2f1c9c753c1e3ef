/*
 * Parses a template into an ordered list of nodes written as {{name|option|option…}}, rejecting
 * anything malformed with a Chinese message. It walks the text left to right, checks the plain
 * text between nodes for stray braces or bars, then validates each node's name, options and the
 * caller's chosen option index.
 */
package com.dorvinix.live

object TemplatePolicy {
    const val maxLength = 50_000
    private val reserved = Regex("[{}|]")
    private val idPattern = Regex("[\\p{L}\\p{N}_-]{1,40}")

    fun validate(
        template: String,
        choices: Map<String, Int> = emptyMap(),
    ): List<TemplateNode> {
        val normalized = template.trim()
        require(normalized.isNotEmpty() && normalized.length <= maxLength) {
            "模板须为 1–50000 字符。"
        }
        val nodes = ArrayList<TemplateNode>()
        val ids = LinkedHashSet<String>()
        var index = 0
        while (index < normalized.length) {
            val open = normalized.indexOf("{{", index)
            // For "a {{x|p|q}} b", the first pass checks "a ", finds close at 9 and moves index to
            // 11; the second pass finds no "{{", checks " b" and breaks.
            val text = normalized.substring(index, if (open < 0) normalized.length else open)
            require(!text.contains(reserved)) {
                "花括号与竖线仅用于 {{节点名|表达一|表达二}}。"
            }
            if (open < 0) break
            val close = normalized.indexOf("}}", open + 2)
            require(close >= 0) { "模板节点缺少结束标记 }}。" }
            val parts = normalized.substring(open + 2, close).split('|')
            val id = parts.first().trim()
            require(idPattern.matches(id) && id !in setOf("__proto__", "constructor", "prototype")) {
                "节点名须为 1–40 个文字、数字、下划线或短横线。"
            }
            require(ids.add(id)) { "节点名“$id”重复，请使用不同名称。" }
            // Checked before the add, so at most 50 nodes get through.
            require(nodes.size < 50) { "每份模板最多 50 个节点。" }

            val options = parts.drop(1).map(String::trim)
            require(options.size in 2..8) { "节点“$id”须有 2–8 种表达。" }
            require(options.all {
                it.isNotEmpty() && it.length <= 2_000 && !it.contains(reserved)
            }) { "每种表达须为 1–2000 字符，不能嵌套节点。" }
            require(options.toSet().size == options.size) { "节点“$id”的表达不能重复。" }
            // A node with no entry in choices gets its first option.
            val selected = choices[id] ?: 0
            require(selected in options.indices) { "节点“$id”的选择已失效，请重新预览。" }
            nodes.add(TemplateNode(id, options, selected))
            index = close + 2
        }
        require(nodes.isNotEmpty()) { "请至少添加一个 {{节点名|表达一|表达二}} 节点。" }
        // Choices naming a node that is not in this template fail, so stale choices are caught.
        require(choices.keys.all(ids::contains)) { "选择中含已删除的节点，请重新预览。" }
        return nodes
    }
}
