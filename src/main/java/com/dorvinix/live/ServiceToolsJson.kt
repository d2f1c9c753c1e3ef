/*
 * Serializes nulls, strings, booleans, Int or Long numbers, lists and string-keyed maps to compact
 * JSON text, recursing into elements; any other value, including doubles, throws.
 */
package com.dorvinix.live

object ServiceToolsJson {
    fun encode(value: Any?): String = when (value) {
        null -> "null"
        is String -> quote(value)
        is Boolean -> value.toString()
        is Int, is Long -> value.toString()
        is List<*> -> value.joinToString(",", "[", "]") { encode(it) }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { (key, item) ->
            require(key is String)
            "${quote(key)}:${encode(item)}"
        }
        else -> error("Unsupported request type")
    }

    private fun quote(value: String): String {
        require(ServiceToolsModels.validUnicode(value))
        return buildString {
            append('"')
            value.forEach { character ->
                append(
                    when (character) {
                        '\\' -> "\\\\"
                        '"' -> "\\\""
                        '\n' -> "\\n"
                        '\r' -> "\\r"
                        '\t' -> "\\t"
                        else -> if (character.code < 0x20) "\\u%04x".format(character.code) else character.toString()
                    }
                )
            }
            append('"')
        }
    }
}
