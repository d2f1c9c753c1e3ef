/*
 * Checks that a voice-clone HTTP response belongs to the caller's tenant instance, extracts its
 * inner value map, and reads the revocation or deletion capability from it. value() checks the
 * status and Cache-Control, parses the body, matches the envelope's scope id against one
 * recomputed by scope(), and compares the identity block with the account field by field. Its
 * result is the map the capability functions expect, and every failed check throws instead of
 * returning false.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

internal object VoiceCloneV2Wire {
    // Scope id is the SHA of a JSON array binding the tenant and its instance.
    fun scope(account: CreditInstanceAccount): String {
        // Only owner accounts pass. The regex limits the tenant id to 1 to 48 lowercase-led
        // characters, which keeps quotes and backslashes out of the JSON text built below.
        require(account.role == "owner" &&
            Regex("[a-z][a-z0-9_-]{0,47}").matches(account.tenantId) &&
            VoiceClonePolicy.uuid(account.tenantInstanceId)
        )
        val input = """["kirin-scoped-clone-v1","${account.tenantId}","${account.tenantInstanceId}"]"""
        return ServiceToolsModels.sha(input.toByteArray(Charsets.UTF_8))
    }

    fun value(
        response: VoiceCloneHttpResponse,
        account: CreditInstanceAccount,
        expectedStatus: Int
    ): Map<String, Any?> {
        // The directive match ignores case and surrounding spaces, so "private, No-Store" passes
        // but a missing header value fails.
        if (response.code != expectedStatus || response.cacheControl.split(',')
                .none { it.trim().equals("no-store", true) }
        ) {
            throw IllegalArgumentException("服务未确认客户实例。")
        }
        val envelope = GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 128 * 1024, 8192))
        // The key sets must match exactly, so an extra or missing field is rejected.
        require(envelope.keys == setOf(
            "cloneScopeContractVersion","scopeId","identity","value"
        ) && InstanceLiveCheckProjection.exact(envelope["cloneScopeContractVersion"], 2L) &&
            envelope["scopeId"] == scope(account)
        )
        val identity = GeneralizationDemoModels.map(envelope["identity"])
        require(identity.keys == setOf("tenantId","tenantInstanceId","credentialId","role") &&
            identity["tenantId"] == account.tenantId &&
            identity["tenantInstanceId"] == account.tenantInstanceId &&
            identity["credentialId"] == account.credentialId &&
            identity["role"] == account.role
        )
        return GeneralizationDemoModels.map(envelope["value"])
    }

    /**
     * A revocation must never delete the provider voice, and canRevoke must be a real Boolean.
     */
    fun revocationCapability(value: Map<String, Any?>): Boolean {
        require(value.keys == setOf(
            "cloneRevocationContractVersion","canRevoke","deletesProviderVoice"
        ) && InstanceLiveCheckProjection.exact(value["cloneRevocationContractVersion"], 1L) &&
            value["deletesProviderVoice"] == false
        )
        return value["canRevoke"] as? Boolean ?: throw IllegalArgumentException("撤权能力无法确认。")
    }

    fun deletionCapability(value: Map<String, Any?>): Boolean {
        // A deletion must remove both the provider voice and the source file, while not claiming
        // to recall audio already delivered.
        require(value.keys == setOf("cloneDeletionContractVersion", "canDelete", "deletesProviderVoice",
            "deletesSourceFile", "recallsDeliveredAudio",
        ) && InstanceLiveCheckProjection.exact(value["cloneDeletionContractVersion"], 1L) &&
            value["deletesProviderVoice"] == true &&
            value["deletesSourceFile"] == true && value["recallsDeliveredAudio"] == false
        )
        return value["canDelete"] as? Boolean ?: throw IllegalArgumentException("删除能力无法确认。")
    }
}
