/*
 * Carries one shop authorization attempt's status, link, expiry, subject and error.
 */
package com.dorvinix.live

data class ShopAuthAttempt(
    val id: String,
    val status: String,
    val authorizationUrl: String?,
    val expiresAt: Long,
    val subject: ShopSubject?,
    val error: String?
)
