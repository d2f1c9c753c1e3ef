/*
 * Pairs an account with a proof, keeping both out of toString.
 */
package com.dorvinix.live

class ShopAuthBinding(val account: CreditInstanceAccount, val proof: String) {
    override fun toString(): String = "ShopAuthBinding([redacted])"
}
