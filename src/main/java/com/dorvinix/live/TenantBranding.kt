/*
 * Display name, tagline, accent colour and revision shown for one tenant.
 */
package com.dorvinix.live

data class TenantBranding(
    val displayName: String,
    val tagline: String,
    val accentColor: String,
    val revision: String,
)
