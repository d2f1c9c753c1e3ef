/*
 * Checks loosely typed decoded maps against the scene-creation protocol and turns them into typed
 * account, status, receipt and observation values. Every check goes through sceneRequire, so any
 * mismatch throws SceneProtocolException with a code. Exact key sets are enforced, so extra or
 * missing keys fail. capabilities says whether the team contract is in use. When an account is
 * present, unwrap removes the tenant projection envelope, which must echo that account's identity,
 * before status, receipt or observation read the inner value. binding and bindingKey turn an
 * endpoint, a scope and either a tenant identity or a personal namespace into one hashed journal
 * key.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder

internal object SceneProtocolModels {
    /**
     * Accepts only lowercase hex in 8-4-4-4-12 hyphenated groups, so uppercase identifiers are
     * rejected.
     */
    fun id(v: Any?): String = string(v, Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"))
    fun hash(v: Any?): String = string(v, Regex("[a-f0-9]{64}"))
    fun namespace(v: Any?): String = string(v, Regex("[a-f0-9]{20}"))

    /**
     * Regex.matches needs the whole string to match, so surrounding text fails, and a non-String
     * fails before the cast.
     */
    private fun string(v: Any?, pattern: Regex): String {
        sceneRequire(v is String && pattern.matches(v))
        return v as String
    }
    /**
     * Only Int or Long pass, so a decoded 2.0 is rejected even in range; number(3, 2, 2) throws
     * scene_protocol_invalid, and number(2L, 2, 2) returns 2.
     */
    private fun number(v: Any?, min: Long, max: Long): Long {
        sceneRequire(v is Int || v is Long)
        val integer = (v as Number).toLong()
        sceneRequire(integer in min..max)
        return integer
    }
    /**
     * The key set must equal the names exactly, so both a missing key and an unexpected key fail.
     */
    private fun Map<String, Any?>.fields(vararg names: String) = sceneRequire(keys == names.toSet())
    fun map(v: Any?): Map<String, Any?> {
        sceneRequire(v is Map<*, *> && v.keys.all { it is String })
        @Suppress("UNCHECKED_CAST")
        return v as Map<String, Any?>
    }
    fun capabilities(m: Map<String, Any?>): Boolean {
        // A missing identitySafety passes the next check, because null never equals the string.
        sceneRequire(m["sceneCreationContractVersion"].let { (it is Int || it is Long) && (it as Number).toLong() == 1L }, "scene_protocol_required")
        val teamVersion = m.containsKey("accountIdentityContractVersion")
        if (teamVersion) {
            number(m["accountIdentityContractVersion"], 2, 2)
            number(m["tenantProjectionContractVersion"], 1, 1)
        }
        sceneRequire(m["identitySafety"] != "unsafe_legacy_development", "scene_protocol_identity_required")
        return teamVersion
    }

    fun account(m: Map<String, Any?>): SceneProtocolAccount {
        m.fields("accountContractVersion", "tenantId", "tenantName", "tenantInstanceId", "credentialId", "role")
        number(m["accountContractVersion"], 2, 2)
        // tenantName must be 1 to 100 UTF-16 units, not blank, and free of C0 controls and DEL.
        val name = m["tenantName"]; sceneRequire(name is String && name.length in 1..100 && name.isNotBlank() && ServiceToolsModels.validUnicode(name) && name.none { it < ' ' || it == '\u007f' })
        return SceneProtocolAccount(string(m["tenantId"], Regex("[a-z][a-z0-9_-]{0,47}")), name as String, id(m["tenantInstanceId"]), string(m["credentialId"], Regex("[a-z][a-z0-9_-]{0,47}")), string(m["role"], Regex("owner|operator|viewer")))
    }

    /**
     * Takes version 3 with authorizationId. The map is rewritten to version 2 without that key, so
     * account's exact key set and version check apply to the shared fields.
     */
    fun authorizedAccount(m: Map<String, Any?>): SceneProtocolAccount {
        m.fields("accountContractVersion", "tenantId", "tenantName", "tenantInstanceId", "credentialId", "role", "authorizationId")
        number(m["accountContractVersion"], 3, 3)
        // Authorization identity shares the exact leaf grammar while the
        // envelope declares the authorization-bearing version and digest.
        return account(m - "authorizationId" + ("accountContractVersion" to 2)).copy(authorizationId = hash(m["authorizationId"]))
    }

    /**
     * With no account, envelope keys are forbidden and the map is returned unchanged. With an
     * account, each identity field must equal the account's, or scene_protocol_identity_changed is
     * thrown.
     */
    fun unwrap(m: Map<String, Any?>, account: SceneProtocolAccount?): Map<String, Any?> {
        if (account == null) {
            sceneRequire(!m.containsKey("tenantProjectionContractVersion") && !m.containsKey("identity") && !m.containsKey("value"))
            return m
        }
        m.fields("tenantProjectionContractVersion", "identity", "value")
        number(m["tenantProjectionContractVersion"], 1, 1)
        map(m["identity"]).also { identity ->
            identity.fields("tenantId", "tenantInstanceId", "credentialId", "role")
            sceneRequire(identity["tenantId"] == account.tenantId && identity["tenantInstanceId"] == account.tenantInstanceId && identity["credentialId"] == account.credentialId && identity["role"] == account.role, "scene_protocol_identity_changed")
        }
        return map(m["value"])
    }

    fun status(m: Map<String, Any?>, account: SceneProtocolAccount?): SceneProtocolStatus {
        val value = unwrap(m, account)
        value.fields("sceneCreationContractVersion", "scopeId", "maxReceipts", "receiptCount", "available", "automaticRetry")
        // The count must be in 0..200, and available must equal count < 200: 199 gives true, 200
        // gives false.
        number(value["sceneCreationContractVersion"], 1, 1); number(value["maxReceipts"], 200, 200); val count = number(value["receiptCount"], 0, 200).toInt()
        sceneRequire(value["available"] is Boolean && value["available"] == (count < 200) && value["automaticRetry"] == false)
        return SceneProtocolStatus(hash(value["scopeId"]), count, value["available"] as Boolean)
    }

    fun receipt(m: Map<String, Any?>, account: SceneProtocolAccount?, requestId: String, scopeId: String, expectedServerHash: String): SceneProtocolReceipt {
        // The caller's arguments are format-checked before the response is read, so bad inputs
        // fail as scene_protocol_invalid.
        id(requestId); hash(scopeId); hash(expectedServerHash)
        val value = unwrap(m, account)
        value.fields("sceneCreationContractVersion", "requestId", "scopeId", "requestHash", "status", "sessionId", "createdAt", "automaticRetry")
        number(value["sceneCreationContractVersion"], 1, 1)
        sceneRequire(value["requestId"] == requestId && value["scopeId"] == scopeId && value["automaticRetry"] == false, "scene_protocol_receipt_mismatch")
        val status = string(value["status"], Regex("created|cancelled"))
        val createdAt = string(value["createdAt"], Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z"))
        // The timestamp must round-trip through millisecond ISO-8601 formatting unchanged.
        try { sceneRequire(DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(Instant.parse(createdAt)) == createdAt) } catch (_: Exception) { throw SceneProtocolException("scene_protocol_invalid") }
        // Out-of-range fields make Instant.parse throw, and the catch turns that into
        // scene_protocol_invalid.
        var serverHash: String? = null; var sessionId: String? = null
        // fields already requires sessionId and requestHash as keys, so a cancelled receipt must
        // carry both as explicit nulls, while a created one needs a server hash equal to the
        // expected one.
        if (status == "created") {
            sessionId = id(value["sessionId"])
            serverHash = hash(value["requestHash"])
            sceneRequire(serverHash == expectedServerHash, "scene_protocol_receipt_mismatch")
        } else sceneRequire(value["sessionId"] == null && value["requestHash"] == null)
        return SceneProtocolReceipt(requestId, scopeId, serverHash, status, sessionId, createdAt)
    }

    fun readCapability(m: Map<String, Any?>) {
        number(m["sceneCreationReadContractVersion"], 1, 1)
    }

    fun observation(m: Map<String, Any?>, account: SceneProtocolAccount?, original: SceneProtocolRecord): SceneProtocolObservation {
        val value = unwrap(m, account)
        value.fields("sceneCreationReadContractVersion", "receipt", "session")
        number(value["sceneCreationReadContractVersion"], 1, 1)
        // The nested receipt is read with a null account, so it must not carry its own envelope,
        // and it is matched against the original record's request, scope and hash.
        val observed = receipt(map(value["receipt"]), null, original.requestId, original.binding.scopeId, original.expectedServerHash)
        sceneRequire(observed.status == "created", "scene_protocol_receipt_mismatch")
        val session = map(value["session"])
        sceneRequire(session["id"] == observed.sessionId && session["mode"] == "rehearsal", "scene_protocol_receipt_mismatch")
        // The upper bound 2^53 − 1 is the largest integer a double holds exactly.
        string(session["status"], Regex("ready|running|paused|stopped")); number(session["contentRevision"], 1, (1L shl 53) - 1)
        return SceneProtocolObservation(account, original, observed, session)
    }

    fun binding(endpoint: String, debug: Boolean, status: SceneProtocolStatus, account: SceneProtocolAccount?, originNamespace: String): SceneProtocolBinding {
        namespace(originNamespace); hash(status.scopeId)
        // The namespace is kept only when there is no account, so tenant bindings keep tenant
        // fields and personal bindings keep the namespace.
        return SceneProtocolBinding(ServiceToolsModels.sha(Catalog.validateEndpoint(endpoint, debug).toByteArray(Charsets.UTF_8)), status.scopeId, account?.tenantId, account?.tenantInstanceId, originNamespace.takeIf { account == null })
    }

    fun bindingKey(binding: SceneProtocolBinding): String {
        hash(binding.endpointHash); hash(binding.scopeId)
        if (binding.team) {
            string(binding.tenantId, Regex("[a-z][a-z0-9_-]{0,47}")); id(binding.tenantInstanceId); sceneRequire(binding.personalNamespace == null)
        } else {
            sceneRequire(binding.tenantInstanceId == null); namespace(binding.personalNamespace)
        }
        // Each string is written as a 4-byte length and then its UTF-8 bytes, so field boundaries
        // cannot shift between values. Absent fields become empty strings with length zero.
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { output ->
            listOf("kirin-scene-protocol-journal-1", binding.endpointHash, binding.scopeId, binding.tenantId.orEmpty(), binding.tenantInstanceId.orEmpty(), binding.personalNamespace.orEmpty()).forEach {
                val raw = it.toByteArray(Charsets.UTF_8); output.writeInt(raw.size); output.write(raw)
            }
        }
        return ServiceToolsModels.sha(bytes.toByteArray())
    }

}
