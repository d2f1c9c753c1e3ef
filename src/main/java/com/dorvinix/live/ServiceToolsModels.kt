/*
 * Validates decoded service payloads made of maps, lists, strings and numbers against exact key
 * sets, formats and ranges, and turns them into typed results or receipt text. Any mismatch
 * throws, mostly as IllegalArgumentException from require. Small field checkers (text, id, hash,
 * number, bool, reason) are composed by the record parsers: plan and attempt feed status, balance,
 * creditStatus and creditReceipt handle credit payloads, and update reads release diagnostics.
 * Some fields are checked only for the exception and their values are discarded. The object keeps
 * no mutable state; units and unitLabels are matched by index.
 */
package com.dorvinix.live

import java.security.MessageDigest

object ServiceToolsModels {
    /**
     * Default upper bound for number(); equals 2^53 − 1.
     */
    const val MAX_SAFE = 9_007_199_254_740_991L
    /**
     * creditStatus compares the payload's units list to this one exactly, order included, and
     * creditReceipt uses the same index into unitLabels.
     */
    val units = listOf("speech_characters", "audio_milliseconds", "model_tokens")
    val unitLabels = listOf("语音字符", "音频毫秒", "模型 Token")

    /**
     * After require, every key is a String, so the cast is sound for keys; values stay unchecked.
     */
    fun map(value: Any?): Map<String, Any?> {
        require(value is Map<*, *> && value.keys.all { it is String })
        @Suppress("UNCHECKED_CAST")
        return value as Map<String, Any?>
    }

    /**
     * Exact set equality: a missing key or an extra key both fail, and the order of names does not
     * matter.
     */
    fun keys(value: Map<String, Any?>, vararg names: String) {
        require(value.keys == names.toSet()) { "服务资料字段无法确认。" }
    }

    /**
     * Rejects non-strings, blank strings, strings longer than max UTF-16 units, unpaired
     * surrogates, C0 controls and DEL; "a\tb" fails because tab sorts below space.
     */
    fun text(value: Any?, max: Int = 200): String {
        val result = (value as? String)
            ?.takeIf { it.isNotBlank() && it.length <= max && validUnicode(it) && it.none { c -> c < ' ' || c == '\u007f' } }
        require(result != null)
        return result
    }

    fun validUnicode(value: String): Boolean {
        var index = 0
        while (index < value.length) {
            val current = value[index++]
            if (Character.isHighSurrogate(current)) {
                // The index++ consumes the low surrogate so it is not checked again as a lone one.
                if (index == value.length || !Character.isLowSurrogate(value[index++])) return false
            } else if (Character.isLowSurrogate(current)) return false
        }
        return true
    }

    fun id(value: Any?): String {
        val result = text(value, 36)
        // Lowercase 8-4-4-4-12 hex shape only; uppercase hex digits are rejected.
        require(Regex("""[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}""").matches(result))
        return result
    }

    fun hash(value: Any?): String {
        val result = text(value, 64)
        require(Regex("""[a-f0-9]{64}""").matches(result))
        return result
    }

    fun number(value: Any?, min: Long = 0, max: Long = MAX_SAFE): Long {
        // Only Int or Long pass; 1.0 as a Double or "1" as a string fails even though the value is
        // integral. The range is inclusive.
        require(value is Int || value is Long)
        val result = (value as Number).toLong()
        require(result in min..max)
        return result
    }

    /**
     * A missing or non-Boolean value throws IllegalStateException here, not
     * IllegalArgumentException.
     */
    fun bool(value: Any?): Boolean = checkNotNull(value as? Boolean) { "服务布尔字段无效。" }

    /**
     * Null is allowed; otherwise the value must be a lowercase identifier that starts with a
     * letter.
     */
    fun reason(value: Any?): String? {
        if (value == null) return null
        val result = text(value, 100)
        require(Regex("""[a-z][a-z0-9_]{0,99}""").matches(result))
        return result
    }

    /**
     * Yields 64 lowercase hex chars, comparable with hash() output; "and 255" keeps negative bytes
     * as two digits instead of sign-extended ones.
     */
    fun sha(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it.toInt() and 255) }

    fun messages(value: Any?): List<String> {
        require(value is List<*> && value.size in 1..20)
        return value.map { text(it, 280) }
    }

    /**
     * Messages are parsed first so nextIndex can be bounded by the last message index: with 3
     * messages it must be 0..2.
     */
    fun plan(value: Any?): TextControlPlan {
        val item = map(value)
        keys(item, "id", "revision", "sessionId", "contentRevision", "platform", "messages", "intervalSeconds", "confirmed", "status", "reason", "generation", "nextIndex", "lastRequestId", "lastRequestHash")
        val messages = messages(item["messages"])
        val status = text(item["status"]).also { require(it in setOf("ready", "active", "held", "disabled")) }
        return TextControlPlan(
            id(item["id"]), number(item["revision"], 1),
            id(item["sessionId"]), number(item["contentRevision"], 1),
            text(item["platform"], 40), messages, number(item["intervalSeconds"], 30, 3600).toInt(),
            bool(item["confirmed"]), status, reason(item["reason"]), id(item["generation"]),
            number(item["nextIndex"], 0, (messages.size - 1).toLong()).toInt(), id(item["lastRequestId"]), hash(item["lastRequestHash"])
        )
    }

    fun attempt(value: Any?): TextControlAttempt {
        val item = map(value)
        keys(item, "id", "planId", "generation", "sessionId", "contentRevision", "platform", "roomId", "connectionEpoch", "text", "textHash", "status", "reason", "dispatchedAt", "proof", "verificationMode")
        // These calls only validate; the same fields are parsed again for the constructor below.
        id(item["generation"]); number(item["contentRevision"], 1); text(item["platform"], 40); text(item["roomId"], 160); text(item["connectionEpoch"], 160); number(item["dispatchedAt"])
        val text = text(item["text"], 280)
        // The stored hash must equal the SHA-256 of the text's UTF-8 bytes.
        require(hash(item["textHash"]) == sha(text.toByteArray(Charsets.UTF_8)))
        val status = text(item["status"]).also { require(it in setOf("in_flight", "unknown", "not_sent", "delivered")) }
        val mode = text(item["verificationMode"]).also { require(it in setOf("fixture", "official")) }
        // The proof key must exist but may be null; a non-null proof is allowed only when
        // delivered, and only its receiptId is kept.
        val receipt = item["proof"]?.let { proof ->
            val fields = map(proof).also { keys(it, "receiptId", "platformMessageId", "verifiedAt") }
            require(status == "delivered")
            text(fields["platformMessageId"], 160)
            number(fields["verifiedAt"], 1)
            text(fields["receiptId"], 160)
        }
        // Together with the check above, a proof is present exactly when the status is delivered.
        require(status != "delivered" || receipt != null)
        return TextControlAttempt(
            id(item["id"]), id(item["planId"]), id(item["sessionId"]), text, status, mode,
            reason(item["reason"]), receipt, id(item["generation"]), number(item["contentRevision"], 1),
            text(item["platform"], 40), text(item["roomId"], 160), text(item["connectionEpoch"], 160),
            hash(item["textHash"]), number(item["dispatchedAt"])
        )
    }

    fun status(value: Map<String, Any?>): TextControlStatus {
        keys(value, "textControlContractVersion", "connection", "verificationMode", "sendingEnabled", "plan", "attempts", "transportInFlight")
        require(number(value["textControlContractVersion"]) == 1L)
        val connection = text(value["connection"]).also { require(it in setOf("not_connected", "requires_current_scene_verification", "connected")) }
        val mode = text(value["verificationMode"]).also { require(it in setOf("none", "fixture", "official")) }
        val plan = value["plan"]?.let(::plan)
        // A missing or non-list attempts value fails, as does a list with more than 128 entries.
        val attempts = (value["attempts"] as? List<*>)?.also { require(it.size <= 128) }?.map(::attempt) ?: throw IllegalArgumentException("Failed requirement.")
        // Attempt ids must be unique.
        require(attempts.map(TextControlAttempt::id).distinct().size == attempts.size)
        val enabled = bool(value["sendingEnabled"])
        // Enabled sending requires a connected state, a mode other than none, and an active,
        // confirmed plan; a null plan counts as disabled and fails.
        require(!enabled || (connection == "connected" && mode != "none" && (plan?.status ?: "disabled") == "active" && plan?.confirmed == true))
        return TextControlStatus(connection, mode, enabled, bool(value["transportInFlight"]), plan, attempts)
    }

    fun creditStatus(value: Map<String, Any?>): Boolean {
        // The key check runs on CreditMeteringPolicy.baseFields(value), not on value itself.
        keys(CreditMeteringPolicy.baseFields(value), "ledgerContractVersion", "configured", "units", "automaticMetering", "paymentEnabled", "cardRedemptionHttpEnabled")
        require(number(value["ledgerContractVersion"]) == 1L && value["units"] == units)
        require(CreditMeteringPolicy.supported(value) && !bool(value["paymentEnabled"]))
        // Only type-checked; the value is not returned.
        bool(value["cardRedemptionHttpEnabled"])
        return bool(value["configured"])
    }

    /**
     * Example: granted 100, committed 30, reserved 20 requires available 50; reserved 80 fails
     * because it exceeds 100 − 30.
     */
    fun balance(value: Map<String, Any?>, tenant: String, unit: String): CreditBalance {
        keys(value, "tenantId", "unit", "granted", "committed", "reserved", "available", "revision")
        require(value["tenantId"] == tenant && value["unit"] == unit && unit in units)
        number(value["revision"], 0); val granted = number(value["granted"]); val committed = number(value["committed"])
        val reserved = number(value["reserved"]); val available = number(value["available"])
        require(committed <= granted && reserved <= granted - committed && available == granted - committed - reserved)
        return CreditBalance(tenant, unit, granted, committed, reserved, available)
    }

    /**
     * Has no key-set check, so extra keys are tolerated; the id is matched against reservationId
     * or requestId depending on reservation.
     */
    fun creditReceipt(value: Map<String, Any?>, tenant: String, original: String, reservation: Boolean): String {
        require(value["tenantId"] == tenant && value[if (reservation) "reservationId" else "requestId"] == original)
        id(original)
        val unit = text(value["unit"]).also { require(it in units) }
        val amount = number(value["amount"])
        val kind = if (reservation) "预约" else text(value["kind"], 50)
        val state = value["state"]?.let { text(it, 30) }
        val outcome = value["outcome"]?.let { text(it, 30) }
        require(state == null || state in setOf("reserved", "committed", "released"))
        require(outcome == null || outcome in setOf("pending", "unknown", "confirmed"))
        // Relies on units and unitLabels being index-aligned.
        val label = unitLabels[units.indexOf(unit)]
        val stateText = state?.let { "\n账本状态：$it" }.orEmpty()
        // An unknown outcome is shown with an explanation rather than the raw word.
        val outcomeText = outcome?.let { "\n结果：${if (it == "unknown") "未知，未自动释放或重新操作" else it}" }.orEmpty()
        return "原编号：$original\n类型：$kind\n数量：$amount $label$stateText$outcomeText\n这是只读回执。可在额度页查看本客户的最新余额。"
    }

    fun update(value: Map<String, Any?>): UpdateDiagnostic {
        val base = setOf("updateContractVersion", "productId", "platform", "channel", "configured", "state", "reason", "checkedAt", "release", "installationAuthorized")
        // Either the base keys alone, or the base keys plus diagnostic, downloadStarted and
        // installed.
        require(value.keys == base || value.keys == base + setOf("diagnostic", "downloadStarted", "installed"))
        // installationAuthorized must be false.
        require(number(value["updateContractVersion"]) == 1L && value["productId"] == "kirin-ai-live" && value["platform"] == "android" && value["channel"] == "stable" && !bool(value["installationAuthorized"]))
        number(value["checkedAt"], 1)
        var version: String? = null
        var build: Long? = null
        // The release is optional; all its fields are validated, but only version and build are
        // kept.
        value["release"]?.let(::map)?.also {
            keys(it, "releaseId", "sequence", "version", "build", "minimumSystem", "expiresAt", "payloadHash")
            id(it["releaseId"]); number(it["sequence"], 1); number(it["minimumSystem"], 1, 200); number(it["expiresAt"], 1); hash(it["payloadHash"])
            version = text(it["version"], 40); build = number(it["build"], 1)
        }
        val diagnostic = value["diagnostic"]?.let(::map)
        val protocols = mutableListOf<String>(); var decision: String? = null
        if (diagnostic != null) {
            // With a diagnostic present, neither a download nor an installation may be reported.
            require(!bool(value["downloadStarted"]) && !bool(value["installed"]))
            keys(diagnostic, "reportedBy", "decision", "protocols", "reportedBuild", "requiredUserAction")
            require(diagnostic["reportedBy"] == "client_not_attested")
            number(diagnostic["reportedBuild"])
            decision = text(diagnostic["decision"], 80)
            text(diagnostic["requiredUserAction"], 80)
            val entries = diagnostic["protocols"]
            require(entries is List<*> && entries.size <= 20)
            for (item in entries) {
                val protocol = map(item)
                keys(protocol, "feature", "server", "client", "status")
                number(protocol["server"], 0, 1000)
                // The client version may be null; server is always required.
                protocol["client"]?.let { number(it, 0, 1000) }
                // Each entry becomes "feature：status" for display.
                protocols.add("${text(protocol["feature"], 50)}：${text(protocol["status"], 60)}")
            }
        }
        return UpdateDiagnostic(bool(value["configured"]), text(value["state"], 80), reason(value["reason"]), version, build, decision, protocols)
    }
}
