/*
 * Decides whether a popup request with an uncertain outcome can be treated as settled, by checking
 * a server response against the stored original request. `submitted` handles the response to a
 * resubmission and `queried` handles a status lookup. Both validate the original first, then
 * branch on its kind into the plan, attempt or automatic checks. A wrong response shape is
 * rejected through `creditRequire` as `popup_response_invalid`, and mismatched identifiers as
 * `popup_original_changed`. The `confirmed` flag in the returned resolution says whether the
 * original is settled or should stay pending.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson

object PopupProof {
    fun submitted(original: PopupOriginal, value: Map<String, Any?>): PopupResolution {
        original.validate()
        return when (original.kind) {
            "enable", "plan", "disable" -> {
                // The response must hold exactly one key, `plan`; any extra or missing key is
                // rejected before the plan is parsed.
                creditRequire(value.keys == setOf("plan"), "popup_response_invalid")
                plan(original, ProductPopupModels.plan(value["plan"]))
            }

            "automatic" -> {
                val status = PopupAutomaticModels.status(value, true)
                // Confirmation needs a status for the same plan that is not marked replayed and is
                // still in the waiting state.
                creditRequire(
                    status.replayed == false &&
                        status.planId == original.planId &&
                        status.state == "waiting",
                    "popup_original_changed",
                )
                PopupResolution(
                    true,
                    "自动调度启动已确认；观众可见性未验证。",
                )
            }

            "execute" -> attempt(original, value)
            else -> throw CreditIssue("popup_original_invalid")
        }
    }

    /**
     * Unlike `submitted`, plan kinds read the plan out of a full status response, and automatic
     * kinds are checked against a flat record in `autoOriginal`.
     */
    fun queried(original: PopupOriginal, value: Map<String, Any?>): PopupResolution {
        original.validate()
        return when (original.kind) {
            "enable", "plan", "disable" -> plan(original, ProductPopupModels.status(value).plan)
            "execute" -> attempt(original, value)
            "automatic" -> autoOriginal(original, value)
            else -> throw CreditIssue("popup_original_invalid")
        }
    }

    // Parses the original request body as strict JSON (size and depth limited).
    private fun body(original: PopupOriginal): Map<String, Any?> =
        GeneralizationDemoModels.map(
            StrictReleaseJson.parse(original.body.toByteArray(Charsets.UTF_8), 8192, 512),
        )

    /**
     * A missing plan, or one whose last request id or hash differs, means no matching receipt has
     * arrived yet, so the result is pending rather than an error.
     */
    private fun plan(original: PopupOriginal, p: PopupPlan?): PopupResolution {
        if (p == null ||
            p.lastRequestId != original.requestId ||
            p.lastRequestHash != original.requestHash
        ) {
            return PopupResolution(false, "原编号尚未核对到匹配回执，继续保留。")
        }
        // Once the request id and hash match, a different session or content revision is treated
        // as a change; a null original `planId` accepts any plan id.
        creditRequire(
            p.sessionId == original.sessionId &&
                p.contentRevision == original.contentRevision &&
                (original.planId == null || p.id == original.planId),
            "popup_original_changed",
        )
        // Only the `plan` kind re-reads the original request body, because only it carries the
        // products, order and interval to compare.
        if (original.kind == "plan") {
            val requested = body(original)
            val products = (requested["products"] as List<*>).map { item ->
                val product = GeneralizationDemoModels.map(item)
                PopupProduct(
                    ServiceToolsModels.id(product["productId"]),
                    ServiceToolsModels.number(product["revision"], 1L),
                )
            }
            // List equality depends on order, so the same products listed in a different order
            // count as a change.
            creditRequire(
                p.products == products &&
                    p.order == requested["order"] &&
                    p.intervalSeconds.toLong() == ServiceToolsModels.number(requested["intervalSeconds"], 30L, 3600L),
                "popup_original_changed",
            )
        }
        return PopupResolution(
            true,
            "已核对原编号的计划回执；平台效果和观众可见性仍未验证。",
        )
    }

    private fun attempt(original: PopupOriginal, value: Map<String, Any?>): PopupResolution {
        creditRequire(value.keys == setOf("attempt"), "popup_response_invalid")
        val nested = GeneralizationDemoModels.map(value["attempt"])
        val attempt = ProductPopupModels.attempt(nested)
        // The attempt's own id must equal the original request id, and its hash and plan id are
        // read from the raw nested map.
        creditRequire(
            attempt.id == original.requestId &&
                attempt.sessionId == original.sessionId &&
                nested["requestHash"] == original.requestHash &&
                nested["planId"] == original.planId,
            "popup_original_changed",
        )
        // Any status other than these two returns `confirmed` false, so the original stays
        // pending, with the attempt's label as the text.
        val terminal = setOf("not_sent", "platform_confirmed")
        return PopupResolution(attempt.status in terminal, attempt.label)
    }

    private fun autoOriginal(original: PopupOriginal, value: Map<String, Any?>): PopupResolution {
        // The record must have exactly these six keys and contract version 1. Any of the three
        // listed states confirms the original.
        creditRequire(
            value.keys == setOf(
                "automaticProductPopupContractVersion",
                "requestId",
                "requestHash",
                "planId",
                "state",
                "audienceVisibility",
            ) &&
                ServiceToolsModels.number(value["automaticProductPopupContractVersion"]) == 1L &&
                value["requestId"] == original.requestId &&
                value["requestHash"] == original.requestHash &&
                value["planId"] == original.planId &&
                value["state"] in
                setOf("waiting", "executing", "stopped") &&
                value["audienceVisibility"] == "not_verified",
            "popup_original_changed",
        )
        val state = value["state"]
        return PopupResolution(
            true,
            "服务已核对自动启动原编号；当前状态 $state。观众可见性未验证。",
        )
    }
}
