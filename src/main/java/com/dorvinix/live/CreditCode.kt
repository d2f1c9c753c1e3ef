package com.dorvinix.live

import java.io.Closeable

/**
 * A card code as typed, held as chars so close() can wipe it. The code is taken unchanged: no
 * trimming or case change, and a code outside the card format is refused before anything is sent.
 */
class CreditCode private constructor(private val chars: CharArray) : Closeable {
    private var closed = false

    @Synchronized
    fun <T> withBytes(action: (ByteArray) -> T): T {
        creditRequire(!closed, "credit_code_invalid")
        val bytes = ByteArray(chars.size) { chars[it].code.toByte() }
        return try {
            action(bytes)
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * The redeem body {"requestId":…,"code":…}. The format checks leave nothing to escape. The
     * caller zeroes the array.
     */
    @Synchronized
    fun requestBody(requestId: String): ByteArray {
        creditRequire(!closed, "credit_code_invalid")
        CreditRedemptionModels.id(requestId)
        val head = "{\"requestId\":\"$requestId\",\"code\":\"".toByteArray(Charsets.US_ASCII)
        val tail = "\"}".toByteArray(Charsets.US_ASCII)
        val body = ByteArray(head.size + chars.size + tail.size)
        head.copyInto(body)
        chars.forEachIndexed { i, c -> body[head.size + i] = c.code.toByte() }
        tail.copyInto(body, head.size + chars.size)
        return body
    }

    @Synchronized
    override fun close() {
        closed = true
        chars.fill('\u0000')
    }

    override fun toString(): String = "CreditCode([redacted])"

    companion object {
        /**
         * Takes ownership of chars. A code of 8 to 47 letters and digits, in groups joined by
         * single hyphens, is accepted; otherwise chars is wiped and credit_code_invalid thrown.
         */
        fun take(chars: CharArray): CreditCode {
            val valid = chars.size in 8..47 &&
                chars.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' } &&
                chars.first() != '-' && chars.last() != '-' &&
                (1 until chars.size).none { chars[it] == '-' && chars[it - 1] == '-' }
            if (!valid) {
                chars.fill('\u0000')
                throw CreditIssue("credit_code_invalid")
            }
            return CreditCode(chars)
        }
    }
}
