/*
 * Registers handlers on the given StubService that answer from its held scripts and products.
 * Template preview and save both parse the template with nodes(), turning any failed require into
 * a 400 invalid_template, then build the text with render(), which puts each node's selected
 * option in place of the node. Script saves and product updates answer 409 when the sent revision
 * differs from the held one. Otherwise they change the held JSONObject in place and raise its
 * revision by one, so later reads and lists return the new fields.
 */
package com.dorvinix.live.stub

// The stand-in service's routes for MainActivity's console: template preview and the template save
// of a script (TemplateEditor), one script's read for the conflict check, and the product editor's
// saves (POST /v1/products for a new product, PUT /v1/products/{id} for a listed one). Answers are
// worked out from the request and the scripts and products the service holds.

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ConsoleRoutes {
    fun install(s: StubService) {
        s.route("POST", "/v1/templates/preview") { request ->
            val body = request.json()
            val template = body.optString("template")
            val nodes = try { nodes(template, body.optJSONObject("choices") ?: JSONObject()) } catch (error: IllegalArgumentException) {
                return@route StubResponse.error(400, "invalid_template", error.message.orEmpty())
            }
            StubResponse.json(200, JSONObject()
                .put("template", template)
                .put("text", render(template, nodes))
                .put("nodes", JSONArray(nodes.map { JSONObject().put("id", it.id).put("options", JSONArray(it.options)).put("selected", it.selected) })))
        }
        s.route("GET", "/v1/scripts/([a-zA-Z0-9-]+)") { request ->
            val script = s.scripts.firstOrNull { it.optString("id") == request.group(1) }
                ?: return@route StubResponse.error(404, "not_found", "没有这份讲稿。")
            StubResponse.json(200, script)
        }
        s.route("POST", "/v1/scripts/([a-zA-Z0-9-]+)/template") { request ->
            val script = s.scripts.firstOrNull { it.optString("id") == request.group(1) }
                ?: return@route StubResponse.error(404, "not_found", "没有这份讲稿。")
            val body = request.json()
            if (body.opt("revision") != script.opt("revision")) {
                return@route StubResponse.error(409, "revision_conflict", "讲稿已有更新版本，请核对后重试。")
            }
            val template = body.optString("template")
            val choices = body.optJSONObject("choices") ?: JSONObject()
            val nodes = try { nodes(template, choices) } catch (error: IllegalArgumentException) {
                return@route StubResponse.error(400, "invalid_template", error.message.orEmpty())
            }
            script.put("content", render(template, nodes))
                .put("revision", script.getInt("revision") + 1)
                .put("generalization", JSONObject().put("template", template).put("choices", choices))
            StubResponse.json(200, script)
        }
        s.route("POST", "/v1/products") { request ->
            val body = request.json()
            if (body.optString("name").isBlank()) return@route StubResponse.error(400, "invalid_product", "请填写商品或服务名称。")
            val product = fields(JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1), body)
            s.products += product
            StubResponse.json(201, product)
        }
        s.route("PUT", "/v1/products/([a-zA-Z0-9-]+)") { request ->
            val product = s.products.firstOrNull { it.optString("id") == request.group(1) }
                ?: return@route StubResponse.error(404, "not_found", "没有这个商品。")
            val body = request.json()
            if (body.optString("name").isBlank()) return@route StubResponse.error(400, "invalid_product", "请填写商品或服务名称。")
            if (body.has("revision") && body.opt("revision") != product.opt("revision")) {
                return@route StubResponse.error(409, "revision_conflict", "商品资料已有更新版本，请重新读取。")
            }
            fields(product, body).put("revision", product.getInt("revision") + 1)
            StubResponse.json(200, product)
        }
    }

    private class Node(val id: String, val options: List<String>, val selected: Int, val start: Int, val end: Int)

    /** The {{id|option|option...}} nodes of a template with the chosen option of each. */
    private fun nodes(template: String, choices: JSONObject): List<Node> {
        require(template.isNotBlank()) { "模板不能为空。" }
        val nodes = mutableListOf<Node>()
        var index = 0
        while (true) {
            val open = template.indexOf("{{", index)
            val text = template.substring(index, if (open < 0) template.length else open)
            require(text.none { it in "{}|" }) { "花括号与竖线仅用于模板节点。" }
            if (open < 0) break
            val close = template.indexOf("}}", open + 2)
            require(close >= 0) { "模板节点缺少结束标记。" }
            val parts = template.substring(open + 2, close).split('|').map(String::trim)
            val id = parts.first()
            val options = parts.drop(1)
            require(id.isNotEmpty() && nodes.none { it.id == id }) { "节点名为空或重复。" }
            require(options.size in 2..8 && options.all { it.isNotEmpty() && '{' !in it } && options.toSet().size == options.size) { "节点“$id”须有 2–8 种不同表达。" }
            val selected = if (choices.has(id)) choices.optInt(id, -1) else 0
            require(selected in options.indices) { "节点“$id”的选择无效。" }
            nodes += Node(id, options, selected, open, close + 2)
            index = close + 2
        }
        require(nodes.isNotEmpty()) { "模板至少需要一个节点。" }
        require(choices.keys().asSequence().all { key -> nodes.any { it.id == key } }) { "选择中含模板没有的节点。" }
        return nodes
    }

    private fun render(template: String, nodes: List<Node>): String = buildString {
        var index = 0
        nodes.forEach { append(template, index, it.start).append(it.options[it.selected]); index = it.end }
        append(template, index, template.length)
    }.trim()

    /** Takes the product fields the editor sends; knowledgeText is the service's own reading of them. */
    private fun fields(product: JSONObject, body: JSONObject): JSONObject {
        val details = body.optJSONObject("details") ?: JSONObject()
        val faq = body.optJSONArray("faq") ?: JSONArray()
        val knowledge = buildList {
            add(body.optString("name").trim())
            details.keys().asSequence().filter { !details.isNull(it) && it != "currency" }.forEach { add("$it：${details.opt(it)}") }
            (0 until faq.length()).mapNotNull(faq::optJSONObject).forEach { add("问：${it.optString("question")} 答：${it.optString("answer")}") }
            body.optString("facts").takeIf(String::isNotBlank)?.let(::add)
        }.joinToString("\n")
        return product.put("name", body.optString("name").trim()).put("facts", body.optString("facts"))
            .put("details", details).put("faq", faq).put("knowledgeText", knowledge)
    }
}
