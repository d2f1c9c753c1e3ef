/*
 * Carries an error code and whether the outcome is unknown.
 */
package com.dorvinix.live

data class BundleError(
    val code: String,
    val outcomeUnknown: Boolean
) {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it; it starts false and
     * only this class can set it.
     */
    var mayAutomaticallyRetry: Boolean = false
        private set
}
