/*
 * Turns a parsed automatic-popup status map into PopupAutomaticStatus. Any map whose key set,
 * contract versions, visibility marker or state fields break the expected shape is rejected with
 * popup_response_invalid.
 */
package com.dorvinix.live

object PopupAutomaticModels {
    fun status(raw: Map<String, Any?>, submitted: Boolean): PopupAutomaticStatus {
        // The key set must match exactly. replayed is required only when submitted is true.
        val keys = setOf("automaticProductPopupContractVersion", "originalLookupContractVersion", "state", "planId", "nextAt", "reason", "audienceVisibility") + if (submitted) setOf("replayed") else emptySet()
        creditRequire(raw.keys == keys && ServiceToolsModels.number(raw["automaticProductPopupContractVersion"]) == 1L && ServiceToolsModels.number(raw["originalLookupContractVersion"]) == 1L && raw["audienceVisibility"] == "not_verified", "popup_response_invalid")
        val state = raw["state"] as? String ?: throw CreditIssue("popup_response_invalid")
        creditRequire(state in setOf("stopped", "waiting", "executing"), "popup_response_invalid")
        // Each optional field is passed to its ServiceToolsModels helper only when it is present.
        val plan = raw["planId"]?.let { ServiceToolsModels.id(it) }
        val next = raw["nextAt"]?.let { ServiceToolsModels.number(it) }
        val reason = raw["reason"]?.let { ServiceToolsModels.reason(it) }
        // A stopped schedule has neither plan nor next run; any other state has both.
        creditRequire(state == "stopped" == (plan == null) && state == "stopped" == (next == null), "popup_response_invalid")
        return PopupAutomaticStatus(state, plan, next, reason, if (submitted) ServiceToolsModels.bool(raw["replayed"]) else null)
    }
}
