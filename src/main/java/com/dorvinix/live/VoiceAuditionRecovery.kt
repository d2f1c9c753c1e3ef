/*
 * Reconciles locally saved audition requests with a server inventory and returns what must be
 * restored. plan rejects duplicate request ids and archived entries that are not equal to their
 * local entry. It then requires every local item to match the endpoint, account and inventory
 * scope and to have a server row with the same hash. Server rows with no local copy are rebuilt
 * only when archived and expired. Rows archived on the server but not locally are queued as
 * archived.
 */
package com.dorvinix.live

object VoiceAuditionRecovery {
    fun plan(
        endpointHash: String,
        account: CreditInstanceAccount,
        inventory: VoiceAuditionRecoveryInventory,
        local: List<VoiceAuditionOriginal>,
        localArchived: List<VoiceAuditionOriginal>,
    ): VoiceAuditionRecoveryPlan {
        val localById = local.associateBy { it.requestId }
        val serverById = inventory.records.associateBy { it.requestId }
        val archivedById = localArchived.associateBy { it.requestId }
        // associateBy keeps one entry per key, so a map smaller than its list means a duplicate
        // request id.
        creditRequire(
            localById.size == local.size &&
                serverById.size == inventory.records.size &&
                archivedById.size == localArchived.size &&
                localArchived.all { localById[it.requestId] == it },
            "audition_recovery_invalid",
        )
        local.forEach { item ->
            item.validate()
            creditRequire(
                item.endpointHash == endpointHash &&
                    item.tenantId == account.tenantId &&
                    item.instanceId == account.tenantInstanceId &&
                    item.scopeId == inventory.scope,
                "audition_recovery_identity",
            )
            // A request known only locally is an error, not something to restore.
            val server = serverById[item.requestId] ?: throw CreditIssue("audition_recovery_local_only")
            // A locally archived request must be archived on the server too; the reverse case is
            // handled in the second loop.
            creditRequire(
                server.requestHash == item.requestHash &&
                    (!archivedById.containsKey(item.requestId) || server.archived == true),
                "audition_recovery_conflict",
            )
        }
        val restored = mutableListOf<VoiceAuditionOriginal>()
        val restoredArchived = mutableListOf<VoiceAuditionOriginal>()
        inventory.records.forEach { item ->
            val saved = localById[item.requestId]
            if (saved == null) {
                // An active server row without a local copy throws, since only archived expired
                // rows can be rebuilt.
                creditRequire(
                    item.archived == true && item.status == "expired",
                    "audition_recovery_server_active_missing",
                )
                // The server row supplies only id and hash; the rest comes from the current
                // context, so validate recomputes the scope digest.
                val restoredItem = VoiceAuditionOriginal(
                    endpointHash,
                    account.tenantId,
                    account.tenantInstanceId,
                    inventory.scope,
                    item.requestId,
                    item.requestHash,
                )
                restoredItem.validate()
                restored.add(restoredItem)
                // Rebuilt items count as both restored and archived.
                restoredArchived.add(restoredItem)
            } else if (item.archived && !archivedById.containsKey(item.requestId)) {
                restoredArchived.add(saved)
            }
        }
        // The limits apply to totals after the restore: for example, 10,990 local plus 11 restored
        // is 11,001, which fails.
        creditRequire(
            local.size + restored.size <= 11_000 &&
                localArchived.size + restoredArchived.size <= 1_000,
            "audition_capacity",
        )
        return VoiceAuditionRecoveryPlan(inventory, local.toList(), localArchived.toList(), restored, restoredArchived)
    }
}
