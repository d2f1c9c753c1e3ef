/*
 * Turns Kotlin values into canonical JSON text, so equal maps built in any insertion order give
 * the same string. The public encode drives a private recursive encode that appends into one
 * StringBuilder and shares a single node counter across every level. It then checks the UTF-8 size
 * of the finished text. Any unsupported type, unsafe integer or exceeded limit fails through
 * sceneRequire or a thrown SceneProtocolException carrying a code. hash canonicalizes a scope
 * together with a request and digests the result.
 */
package com.dorvinix.live

object SceneProtocolCanonical {
    fun encode(value: Any?, maxBytes: Int = 524288): String {
        // Accepts limits of 1 byte to 2 MiB; the default is 512 KiB.
        sceneRequire(maxBytes in 1..2097152, "scene_protocol_request_unsupported")
        val output = buildString { encode(value, this) }
        // Size is counted in UTF-8 bytes, not chars, so three Chinese characters count as 9 bytes.
        sceneRequire(output.toByteArray(Charsets.UTF_8).size <= maxBytes, "scene_protocol_request_too_large")
        return output
    }

    fun hash(scope: String, request: Map<String, Any?>): String {
        SceneProtocolModels.hash(scope)
        // Keys sort, so the text always places "request" before "scopeId".
        return ServiceToolsModels.sha(encode(mapOf("scopeId" to scope, "request" to request)).toByteArray(Charsets.UTF_8))
    }

    // Nesting is limited to 32 levels and the whole value to 65536 nodes.
    private fun encode(value: Any?, output: StringBuilder, depth: Int = 0, count: RefInt = RefInt()) {
        // The counter is shared by reference, so siblings, map keys and values all draw on one
        // 65536-node budget.
        sceneRequire(depth <= 32 && ++count.value <= 65536, "scene_protocol_request_unsupported")
        when (value) {
            null -> output.append("null")
            is Boolean -> output.append(value.toString())
            is Int, is Long -> {
                val number = (value as Number).toLong()
                // Limits integers to ±(2^53 − 1), beyond which JSON readers using doubles lose
                // precision.
                sceneRequire(number in -9007199254740991L..9007199254740991L, "scene_protocol_request_unsupported")
                output.append(number)
            }
            is SceneSpeechRate -> output.append(value.json())
            is String -> {
                sceneRequire(ServiceToolsModels.validUnicode(value), "scene_protocol_request_unsupported")
                output.append('"')
                value.forEach { char ->
                    when (char) {
                        '"' -> output.append("\\\"")
                        '\\' -> output.append("\\\\")
                        '\b' -> output.append("\\b")
                        '\u000c' -> output.append("\\f")
                        '\n' -> output.append("\\n")
                        '\r' -> output.append("\\r")
                        '\t' -> output.append("\\t")
                        else -> if (char.code < 0x20) output.append(
                            "\\u" + Integer.toHexString(char.code).padStart(4, '0')
                        ) else output.append(char)
                    }
                }
                output.append('"')
            }
            is List<*> -> { output.append('['); value.forEachIndexed { index, item -> if (index > 0) output.append(','); encode(item, output, depth + 1, count) }; output.append(']') }
            is Map<*, *> -> { sceneRequire(value.keys.all { it is String }, "scene_protocol_request_unsupported")
                output.append('{')
                @Suppress("UNCHECKED_CAST") val map = value as Map<String, Any?>
                // Sorting by String order makes {"b":1,"a":2} encode as {"a":2,"b":1}.
                map.keys.sorted().forEachIndexed { index, key -> if (index > 0) output.append(','); encode(key, output, depth + 1, count); output.append(':'); encode(map[key], output, depth + 1, count) }; output.append('}') }
            else -> throw SceneProtocolException("scene_protocol_request_unsupported")
        }
    }

    private class RefInt { var value = 0 }
}
