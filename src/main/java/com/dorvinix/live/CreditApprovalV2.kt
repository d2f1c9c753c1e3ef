package com.dorvinix.live

import java.security.MessageDigest

/**
 * The code hash the service approves: keyless, so the service can compute it from the code it
 * receives at redeem. The local journal keeps a keyed fingerprint instead.
 */
internal object CreditApprovalV2 {
    private val domain = "kirin-credit-approval-v2".toByteArray(Charsets.US_ASCII)

    fun hash(code: CreditCode): String = code.withBytes { raw ->
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(domain)
        // A zero byte separates the tag from the code bytes.
        digest.update(0)
        digest.digest(raw).joinToString("") { "%02x".format(it) }
    }
}
