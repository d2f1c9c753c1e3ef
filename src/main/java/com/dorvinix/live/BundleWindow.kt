/*
 * Immutable value holding a window's id, expiry, used count and limit.
 */
package com.dorvinix.live

data class BundleWindow(val id: String, val expiresAt: Long, val used: Int, val limit: Int)
