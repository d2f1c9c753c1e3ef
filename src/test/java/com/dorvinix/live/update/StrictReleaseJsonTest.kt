/*
 * Checks StrictReleaseJson's refusal codes for malformed or oversized input, and checks that its
 * canonical form is stable.
 */
package com.dorvinix.live.update

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class StrictReleaseJsonTest {
    /**
     * Returns "accepted" or the refusal code. The parse argument lets a test pass its own limits.
     */
    private fun refused(text: ByteArray, parse: (ByteArray) -> Any? = { StrictReleaseJson.parse(it) }): String =
        try {
            parse(text)
            "accepted"
        } catch (e: ReleaseValidationException) {
            e.code
        }

    private fun refused(text: String) = refused(text.toByteArray())

    @Test
    fun refusesDuplicateKeysTrailingDataBadUtf8AndSigns() {
        assertEquals("duplicate_json_key", refused("""{"a":1,"a":1}"""))
        assertEquals("trailing_json", refused("""{"a":1} {}"""))
        // 0xC3 starts a two-byte UTF-8 sequence, and the quote after it is not a continuation
        // byte.
        assertEquals("invalid_utf8", refused(byteArrayOf('"'.code.toByte(), 0xC3.toByte(), '"'.code.toByte())))
        assertEquals("invalid_json_string", refused(""""\ud800""""))
        assertEquals("json_size", refused(ByteArray(11) { ' '.code.toByte() }) { StrictReleaseJson.parse(it, 10) })
        assertEquals("json_too_complex", refused("[1,2,3]".toByteArray()) { StrictReleaseJson.parse(it, 100, 3) })
        // Plain parse refuses a negative number, while parseSignedIntegers reads the same text as
        // a Long.
        assertEquals("invalid_json_number", refused("""{"a":-5}"""))
        assertEquals(mapOf("a" to -5L), StrictReleaseJson.parseSignedIntegers("""{"a":-5}""".toByteArray(), 100, 10))
    }

    @Test
    fun canonicalRoundTripKeepsOrderTypesAndBytes() {
        val bytes = """{"b":[true,null,"x\n\u0001é"],"a":{"z":9007199254740991,"y":""}}""".toByteArray()
        val parsed = StrictReleaseJson.parse(bytes) as Map<*, *>
        assertEquals(listOf("b", "a"), parsed.keys.toList())
        assertEquals(9007199254740991L, (parsed["a"] as Map<*, *>)["z"])
        // Parsing kept the source key order, but canonical sorts keys at every level: b,a becomes
        // a,b and z,y becomes y,z.
        val canonical = StrictReleaseJson.canonical(parsed)
        assertEquals("""{"a":{"y":"","z":9007199254740991},"b":[true,null,"x\n\u0001é"]}""", String(canonical))
        // The canonical output parses back to identical bytes.
        assertArrayEquals(canonical, StrictReleaseJson.canonical(StrictReleaseJson.parse(canonical)))
        assertEquals("invalid_fields", try { StrictReleaseJson.objectFields(parsed, setOf("a")); "" } catch (e: ReleaseValidationException) { e.code })
    }
}
