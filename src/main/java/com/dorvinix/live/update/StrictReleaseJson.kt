/*
 * Turns bounded bytes into plain Kotlin values, and such values back into canonical bytes. decode
 * first reads the input as strict UTF-8. A one-use Parser then walks the text with a cursor and a
 * node counter shared by its recursive methods, passing nesting depth down, and document requires
 * the cursor to reach the end. canonical goes through encode under the same depth limit, sorting
 * keys and escaping control characters. objectFields checks an already parsed object's exact key
 * set.
 */
package com.dorvinix.live.update

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Strict JSON for signed release data and the bounded service bodies that share its rules.
 *
 * Objects become insertion-ordered maps, arrays lists, integers Long, JSON null Kotlin null.
 * Invalid UTF-8, lone surrogates, duplicate keys and trailing data are refused, and so is a minus
 * sign unless parseSignedIntegers is used. Every refusal goes through bad().
 */
object StrictReleaseJson {
    /**
     * Depth starts at 0 for the top value, so 65 levels of nesting pass: an innermost value at
     * depth 64 is accepted and one at 65 is refused.
     */
    private const val MAX_DEPTH = 64

    /**
     * maxBytes bounds the raw input before decoding. maxNodes counts values of every kind, scalars
     * included, but object keys are read by string() directly and are never counted.
     */
    fun parse(
        bytes: ByteArray,
        maxBytes: Int = ReleaseLimits.ENVELOPE,
        maxNodes: Int = 1024,
    ): Any? = Parser(decode(bytes, maxBytes), maxNodes, false).document()

    /**
     * As parse, but numbers may carry a leading minus sign.
     */
    fun parseSignedIntegers(
        bytes: ByteArray,
        maxBytes: Int = ReleaseLimits.ENVELOPE,
        maxNodes: Int = 1024,
    ): Any? = Parser(decode(bytes, maxBytes), maxNodes, true).document()

    /**
     * The value must be an object whose key set is exactly fields.
     */
    @Suppress("UNCHECKED_CAST")
    fun objectFields(value: Any?, fields: Set<String>): Map<String, Any?> {
        // Set equality ignores order, so {"b":1,"a":2} passes for setOf("a","b"), while any
        // missing or extra key fails.
        if (value !is Map<*, *> || value.keys != fields) bad("invalid_fields")
        // Equal to a Set<String>, the keys are all strings; only the values stay unchecked.
        return value as Map<String, Any?>
    }

    /**
     * Compact UTF-8 with keys in sorted order, so canonical(parse(bytes)) equals bytes only for
     * bytes already in this form.
     */
    fun canonical(value: Any?): ByteArray =
        buildString { encode(value, this, 0) }.toByteArray(Charsets.UTF_8)

    /**
     * Int and Long both print as a decimal Long. Any other type, including a Double from a
     * fractional number, falls to the refusing branch.
     */
    private fun encode(value: Any?, out: StringBuilder, depth: Int) {
        if (depth > MAX_DEPTH) bad("json_too_deep")
        when (value) {
            null -> out.append("null")
            is Boolean -> out.append(value.toString())
            is Int, is Long -> out.append((value as Number).toLong())
            is String -> {
                // Tested before the opening quote is written, with the same code the parser gives
                // such strings.
                if (!wellFormed(value)) bad("invalid_json_string")
                out.append('"')
                for (char in value) {
                    when (char) {
                        '"' -> out.append("\\\"")
                        '\\' -> out.append("\\\\")
                        '\b' -> out.append("\\b")
                        '\u000c' -> out.append("\\f")
                        '\n' -> out.append("\\n")
                        '\r' -> out.append("\\r")
                        '\t' -> out.append("\\t")
                        else -> if (char.code < 0x20) {
                            out.append("\\u").append(Integer.toHexString(char.code).padStart(4, '0'))
                        } else {
                            out.append(char)
                        }
                    }
                }
                out.append('"')
            }
            is List<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    encode(item, out, depth + 1)
                }
                out.append(']')
            }
            is Map<*, *> -> {
                // Keys are checked before '{' is written. sorted() orders them by UTF-16 code
                // unit, not by locale.
                if (!value.keys.all { it is String }) bad("invalid_json_key")
                out.append('{')
                value.keys.map { it as String }.sorted().forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    // Keys pass through encode so they get the same escaping and string check as
                    // values.
                    encode(key, out, depth + 1)
                    out.append(':')
                    encode(value[key], out, depth + 1)
                }
                out.append('}')
            }
            else -> bad("invalid_json_value")
        }
    }

    private fun decode(bytes: ByteArray, maxBytes: Int): String {
        // Empty input counts as a size refusal. The limit is on bytes, so text in 3-byte
        // characters reaches it at a third of that many characters.
        if (bytes.isEmpty() || bytes.size > maxBytes) bad("json_size")
        return try {
            // A fresh decoder set to REPORT fails on malformed bytes instead of silently putting
            // U+FFFD in their place. A leading byte-order mark is kept as a character and then
            // refused by value() as invalid JSON.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: CharacterCodingException) {
            bad("invalid_utf8")
        }
    }

    /**
     * index and nodes live for the whole document, so each parse needs its own Parser.
     */
    private class Parser(val text: String, val maxNodes: Int, val signed: Boolean) {
        var index = 0
        var nodes = 0

        fun document(): Any? {
            val value = value(0)
            space()
            if (index != text.length) bad("trailing_json")
            return value
        }

        private fun space() {
            // Only these four JSON whitespace characters are skipped; any other space character is
            // a syntax error.
            while (index < text.length && text[index] in " \t\n\r") index++
        }

        private fun expect(char: Char) {
            if (index >= text.length || text[index] != char) bad("invalid_json")
            index++
        }

        private fun value(depth: Int): Any? {
            if (depth > MAX_DEPTH) bad("json_too_deep")
            // Both limits are checked before the character is read, so a scalar can trip them too;
            // with maxNodes 3, [1,2,3] is four values and is refused.
            if (++nodes > maxNodes) bad("json_too_complex")
            space()
            if (index >= text.length) bad("invalid_json")
            return when (val char = text[index]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> if (char == '-' || char in '0'..'9') number() else bad("invalid_json")
            }
        }

        private fun literal(word: String, result: Any?): Any? {
            // Only the word itself is matched, so "truex" passes here and then fails as trailing
            // data or a missing separator.
            if (!text.startsWith(word, index)) bad("invalid_json")
            index += word.length
            return result
        }

        private fun obj(depth: Int): Map<String, Any?> {
            expect('{')
            val map = LinkedHashMap<String, Any?>()
            space()
            if (index < text.length && text[index] == '}') {
                index++
                return map
            }
            while (true) {
                space()
                // Requiring a quote here also refuses a trailing comma, such as {"a":1,}.
                if (index >= text.length || text[index] != '"') bad("invalid_json")
                val key = string()
                if (map.containsKey(key)) bad("duplicate_json_key")
                space()
                expect(':')
                map[key] = value(depth + 1)
                space()
                if (index < text.length && text[index] == ',') {
                    index++
                } else {
                    expect('}')
                    return map
                }
            }
        }

        private fun array(depth: Int): List<Any?> {
            expect('[')
            val list = ArrayList<Any?>()
            space()
            if (index < text.length && text[index] == ']') {
                index++
                return list
            }
            while (true) {
                // A trailing comma, as in [1,], reaches value() at ']' and is refused there.
                list.add(value(depth + 1))
                space()
                if (index < text.length && text[index] == ',') {
                    index++
                } else {
                    expect(']')
                    return list
                }
            }
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (index >= text.length) bad("invalid_json")
                val char = text[index++]
                when {
                    char == '"' -> break
                    // Inside strings, raw characters below 0x20 must be escaped; DEL and above may
                    // appear as they are.
                    char.code < 0x20 -> bad("invalid_json_string")
                    char == '\\' -> {
                        if (index >= text.length) bad("invalid_json")
                        when (text[index++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (index + 4 > text.length) bad("invalid_json_string")
                                val hex = text.substring(index, index + 4)
                                if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
                                    bad("invalid_json_string")
                                }
                                out.append(hex.toInt(16).toChar())
                                index += 4
                            }
                            else -> bad("invalid_json_string")
                        }
                    }
                    else -> out.append(char)
                }
            }
            val value = out.toString()
            // Escapes can spell a surrogate half that the UTF-8 check never saw.
            if (!wellFormed(value)) bad("invalid_json_string")
            return value
        }

        /**
         * value() sends only '-' or a digit here, so a leading '+' never starts a number.
         */
        private fun number(): Any {
            val start = index
            if (text[index] == '-') {
                if (!signed) bad("invalid_json_number")
                index++
            }
            val digits = index
            while (index < text.length && text[index] in '0'..'9') index++
            if (index == digits || text[digits] == '0' && index - digits > 1) bad("invalid_json_number")
            var fraction = false
            if (index < text.length && text[index] == '.') {
                fraction = true
                index++
                val from = index
                while (index < text.length && text[index] in '0'..'9') index++
                if (index == from) bad("invalid_json_number")
            }
            if (index < text.length && (text[index] == 'e' || text[index] == 'E')) {
                // An exponent also selects the Double branch, so 1e3 becomes 1000.0 and not a
                // Long.
                fraction = true
                index++
                if (index < text.length && (text[index] == '+' || text[index] == '-')) index++
                val from = index
                while (index < text.length && text[index] in '0'..'9') index++
                if (index == from) bad("invalid_json_number")
            }
            val literal = text.substring(start, index)
            // An exponent such as 1e400 overflows to Infinity and is refused.
            if (fraction) {
                // Fractions stay Double, which every integer check refuses; canonical refuses them.
                return literal.toDouble().takeIf { it.isFinite() } ?: bad("invalid_json_number")
            }
            // Only the integer spelling is caught here; "-0.0" and "-0e0" already left through the
            // Double branch.
            if (literal == "-0") bad("invalid_json_number")
            // Digits past the Long range, such as 9223372036854775808, make toLongOrNull return
            // null, so they are refused instead of wrapping.
            return literal.toLongOrNull() ?: bad("invalid_json_number")
        }
    }
}
