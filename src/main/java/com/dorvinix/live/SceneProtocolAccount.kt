/*
 * Holds the tenant identity, credential, role and an optional authorization id of an account.
 */
package com.dorvinix.live

data class SceneProtocolAccount(
    val tenantId: String,
    val tenantName: String,
    val tenantInstanceId: String,
    val credentialId: String,
    val role: String,
    val authorizationId: String? = null,
)
