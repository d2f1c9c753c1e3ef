/*
 * Turns org.json objects into plain Kotlin maps and lists, and decodes bytes as strict UTF-8.
 */
package com.dorvinix.live

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

internal object BundleJson {
    fun map(value: JSONObject): Map<String, Any?> = value.keys().asSequence()
        .associateWith { convert(value.get(it)) }

    /**
     * Throws CharacterCodingException on malformed or unmappable bytes instead of inserting
     * replacement characters.
     */
    fun utf8(bytes: ByteArray): String = Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()

    private fun convert(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null, and nested objects and arrays are converted recursively.
        null, JSONObject.NULL -> null
        is JSONObject -> map(value)
        is JSONArray -> (0 until value.length()).map { convert(value.get(it)) }
        else -> value
    }
}
