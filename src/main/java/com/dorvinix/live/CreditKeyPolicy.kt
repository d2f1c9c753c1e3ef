/*
 * Allows key generation when the root is missing or empty, and refuses when the listing failed or
 * holds a .bin or .pending name.
 */
package com.dorvinix.live

object CreditKeyPolicy {
    fun mayGenerate(rootExists: Boolean, names: List<String>?): Boolean {
        if (!rootExists) return true
        if (names == null) return false
        if (names.isEmpty()) return true
        return names.none { it.endsWith(".bin") || it.endsWith(".pending") }
    }
}
