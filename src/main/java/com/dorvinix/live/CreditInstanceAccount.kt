/*
 * Holds the tenant, instance, credential and role fields of one account.
 */
package com.dorvinix.live

data class CreditInstanceAccount(
    val tenantId: String,
    val tenantName: String,
    val tenantInstanceId: String,
    val credentialId: String,
    val role: String
)
