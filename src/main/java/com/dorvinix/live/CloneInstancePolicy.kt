/*
 * Derives a hashed scope id for an owner account at a validated endpoint, and checks later
 * observations against a stored account. checked recomputes the scope with scope and requires it
 * and the account to match the stored pair.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object CloneInstancePolicy {
    fun scope(endpoint: String, account: CreditInstanceAccount): String {
        require(account.role == "owner") { "仅客户所有者可准备云克隆样本。" }
        val service = Catalog.validateEndpoint(endpoint, false)
        CreditRedemptionModels.id(account.tenantInstanceId)
        require(Regex("[a-z][a-z0-9_-]{0,47}").matches(account.tenantId))
        val bytes = ByteArrayOutputStream()
        // Versioned tag followed by length-prefixed fields, hashed into a stable scope id.
        DataOutputStream(bytes).use { stream ->
            stream.write("kirin-cloud-clone-customer-v2".toByteArray(Charsets.US_ASCII))
            listOf(service, account.tenantId, account.tenantInstanceId).forEach { part ->
                val encoded = part.toByteArray(Charsets.UTF_8)
                // The 4-byte length prefix keeps field boundaries unambiguous, so ("ab","c") and
                // ("a","bc") hash differently.
                stream.writeInt(encoded.size)
                stream.write(encoded)
            }
        }
        return ServiceToolsModels.sha(bytes.toByteArray())
    }

    fun checked(
        endpoint: String,
        previous: CreditInstanceAccount?,
        previousScope: String,
        observed: CreditInstanceAccount
    ): String {
        val next = scope(endpoint, observed)
        // A null previous accepts any valid account; otherwise both the account and its recomputed
        // scope must equal the stored ones.
        require(previous == null || previous == observed && previousScope == next) { "客户身份已变化。" }
        return next
    }
}
