/*
 * Result of cancel: Cancelled carries the request id, Redeemed the receipt issued instead;
 * toString hides both.
 */
package com.dorvinix.live

internal sealed interface CreditV3ProvisionalOutcome {
    class Redeemed(val receipt: CreditInstanceReceipt) : CreditV3ProvisionalOutcome {
        override fun toString(): String = "Redeemed([redacted])"
    }

    class Cancelled(val requestId: String) : CreditV3ProvisionalOutcome {
        override fun toString(): String = "Cancelled([redacted])"
    }
}
