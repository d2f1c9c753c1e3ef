package com.dorvinix.live

/**
 * The default values fail the init check, so callers must set one field.
 */
internal data class CreditV3Outcome(
  val receipt: CreditInstanceReceipt? = null,
  val cancelled: Boolean = false,
) {
  init {
    // Exactly one of a receipt or a cancellation is valid.
    creditRequire((receipt != null) xor cancelled, "credit_response_invalid")
  }
}
