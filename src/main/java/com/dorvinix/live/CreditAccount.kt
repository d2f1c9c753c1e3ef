/*
 * Identifies a credential by tenant, credential id and role.
 */
package com.dorvinix.live

internal data class CreditAccount(
    val tenantId: String,
    val credentialId: String,
    val role: String,
)
