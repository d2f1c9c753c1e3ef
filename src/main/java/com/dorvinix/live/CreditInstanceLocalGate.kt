/*
 * Two local presence flags, where blocksNew is true when either flag is set.
 */
package com.dorvinix.live

data class CreditInstanceLocalGate(val legacyPresent: Boolean, val foreignInstancePresent: Boolean) {
    val blocksNew get() = legacyPresent || foreignInstancePresent
}
