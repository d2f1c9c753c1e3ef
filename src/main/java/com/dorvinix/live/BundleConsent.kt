/*
 * Records who accepted consent and a numeric acceptance time.
 */
package com.dorvinix.live

data class BundleConsent(val acceptedBy: String, val acceptedAt: Long)
