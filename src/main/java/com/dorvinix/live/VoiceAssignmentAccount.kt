/*
 * Wraps a credit-instance account together with a 64-character lowercase hex authorization id,
 * read from a map. parse requires exactly seven keys and contract version 3. It strips the
 * authorization id, sets the version to 2 and hands the rest to CreditInstanceModels.account, then
 * accepts only the owner or operator role. The tenant properties read through to the wrapped
 * identity.
 */
package com.dorvinix.live

data class VoiceAssignmentAccount(
    val identity: CreditInstanceAccount,
    val authorizationId: String
) {
    val tenantId: String get() = identity.tenantId

    val tenantName: String get() = identity.tenantName
    val tenantInstanceId: String get() = identity.tenantInstanceId
    companion object {
        fun parse(m: Map<String, Any?>): VoiceAssignmentAccount {
            require(
                m.keys == setOf(
                    "accountContractVersion", "tenantId",
                    "tenantName", "tenantInstanceId",
                    "credentialId", "role",
                    "authorizationId"
                )
            )
            require(m["accountContractVersion"] is Long || m["accountContractVersion"] is Int)
            // A Long or Int 3 passes; 3.0 already fails the type check above.
            require((m["accountContractVersion"] as Number).toLong() == 3L)
            val authorization = m["authorizationId"] as? String
                ?: error("当前授权无法确认。")
            require(authorization.matches(Regex("[a-f0-9]{64}")))
            // The underlying identity is parsed as a version 2 account without the authorization id.
            val account = CreditInstanceModels.account(
                m.minus("authorizationId") +
                    ("accountContractVersion" to 2L)
            )
            require(
                account.role in setOf("owner", "operator")
            )
            return VoiceAssignmentAccount(account, authorization)
        }
    }
}
