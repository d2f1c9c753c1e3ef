/*
 * Carries a rejection code as both message and readable property.
 */
package com.dorvinix.live.update

class ReleaseValidationException(code: String) : IllegalArgumentException(code) {
    val code: String = code
}
