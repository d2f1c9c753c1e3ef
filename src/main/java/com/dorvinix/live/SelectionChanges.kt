/*
 * Returns true only when a value differs from the last accepted one, then remembers it.
 */
package com.dorvinix.live

class SelectionChanges(initial: String) {
    private var current: String = initial

    fun accept(value: String): Boolean {
        if (value == current) return false
        current = value
        return true
    }
}
