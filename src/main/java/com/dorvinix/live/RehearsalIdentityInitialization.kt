/*
 * Drives a one-time identity setup and checks a stored probe against the journal crypto. open
 * skips setup when already initialized; otherwise it initializes, validates, commits and validates
 * again. verify zeroes both byte buffers whatever the outcome.
 */
package com.dorvinix.live

import java.util.Base64

internal object RehearsalIdentityInitialization {
	val lock = Any()

	inline fun open(
		initialized: Boolean,
		initialize: () -> Unit,
		validate: () -> Unit,
		commit: () -> Boolean,
	) {
		if (initialized) {
			validate()
			return
		}
		initialize()
		validate()
		// A false commit aborts with identity_marker_unavailable before the second validation
		// runs.
		if (!commit()) throw IllegalArgumentException("identity_marker_unavailable")
		validate()
	}

	// The probe must carry the expected binding and decrypt to an empty payload.
	fun verify(crypto: CreditJournalCrypto, mac: String?, cipherText: String?) {
		if (
			mac == null ||
			cipherText == null ||
			crypto.tokenBinding("kirin-identity-probe", "initialization") != mac
		) throw IllegalArgumentException("identity_key_changed")
		val decoded = Base64.getDecoder().decode(cipherText)
		val decrypted = try {
			crypto.open("kirin-identity-probe", decoded)
		} finally {
			decoded.fill(0)
		}
		try {
			if (decrypted.isNotEmpty()) throw IllegalArgumentException("identity_key_changed")
		} finally {
			decrypted.fill(0)
		}
	}
}
