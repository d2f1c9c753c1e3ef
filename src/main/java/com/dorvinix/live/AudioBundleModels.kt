/*
 * Turns loosely typed maps (strings, Int/Long numbers, booleans, nested maps and lists) into typed
 * bundle models: retention limits, bindings, resources, operations, deletion history, errors and
 * session snapshots. Each public parser first pins the exact key set with fields, then reads every
 * value through small typed readers (str, id, hash, number, count, one, code, list), and only then
 * checks rules that span several fields. Any failure goes through invalid(), so a caller gets
 * either a fully checked model or an IllegalArgumentException, never a partial result. The object
 * keeps no state, and nested readers such as binding, moneyFacts and cue are shared so the same
 * rules hold wherever those shapes appear.
 */
package com.dorvinix.live

internal object AudioBundleModels {
    const val CONTRACT = 2
    const val STATEMENT = "audio_bundle_tts_v1"
    const val HISTORY_POLICY = "latest_64_or_30_days_v1"

    /**
     * Every rejection in the object ends here; the Nothing return type lets it sit after ?: or
     * inside expressions, and because the message is always the same, callers cannot tell which
     * rule failed.
     */
    private fun invalid(): Nothing = throw IllegalArgumentException(
        "多音色资料格式无法确认，请读取原任务。",
    )

    /** Accepts only maps whose keys are all strings. */
    @Suppress("UNCHECKED_CAST")
    internal fun map(value: Any?): Map<String, Any?> =
        (value as? Map<*, *>)?.takeIf { map -> map.keys.all { it is String } }
            ?.let { it as Map<String, Any?> }
            ?: invalid()

    /**
     * Every required key must be present, and any key outside required and optional is rejected. A
     * key mapped to null still counts as present, which is how nullable fields such as
     * productRevision are allowed. Example: required {a, b} rejects keys {a} and also {a, b, c}.
     */
    private fun fields(
        value: Map<String, Any?>,
        required: Set<String>,
        optional: Set<String> = emptySet(),
    ) {
        if (!value.keys.containsAll(required) || !value.keys.all { it in required || it in optional }) {
            invalid()
        }
    }

    /**
     * Exact key set with no optional keys.
     */
    private fun fields(value: Map<String, Any?>, vararg keys: String) {
        fields(value, keys.toSet())
    }

    /**
     * Rejects non-strings, blank text, text longer than max, leading or trailing whitespace, and
     * C0 control characters or DEL. For example "ab " fails the trim comparison, while "a b"
     * passes.
     */
    private fun str(value: Any?, max: Int = 200): String {
        val text = value as? String ?: invalid()
        if (text.isBlank() || text.length > max || text != text.trim() ||
            text.any { it.code < 0x20 || it.code == 0x7f }
        ) {
            invalid()
        }
        return text
    }

    /**
     * Capped at 36 characters before the BundleChecks.id test.
     */
    private fun id(value: Any?): String = str(value, 36).also {
        if (!BundleChecks.id(it)) invalid()
    }

    /**
     * Capped at 64 characters before the BundleChecks.digest test.
     */
    private fun hash(value: Any?): String = str(value, 64).also {
        if (!BundleChecks.digest(it)) invalid()
    }

    private fun bool(value: Any?): Boolean = value as? Boolean ?: invalid()

    /**
     * Only Int or Long pass, so 3.0 is rejected even though it is integral. The default upper
     * bound is 2^53 − 1, the largest integer a double holds exactly, and the default minimum of 1
     * rejects zero unless the caller lowers it.
     */
    private fun number(
        value: Any?,
        min: Long = 1,
        max: Long = 9_007_199_254_740_991L,
    ): Long {
        if (value !is Int && value !is Long) {
            invalid()
        }
        val number = (value as Number).toLong()
        if (number !in min..max) invalid()
        return number
    }

    /**
     * Same as number, but zero is allowed and the upper bound is caller-supplied.
     */
    private fun count(value: Any?, max: Int): Int {
        return number(value, 0, max.toLong()).toInt()
    }

    /**
     * The value must first pass str, so an allowed entry with surrounding spaces is still
     * rejected.
     */
    private fun one(value: Any?, allowed: Set<String>): String {
        val text = str(value)
        if (text !in allowed) invalid()
        return text
    }

    /**
     * Lowercase letter first, then lowercase letters, digits or underscores, 1 to 80 characters in
     * total.
     */
    private fun code(value: Any?): String {
        val text = str(value, 80)
        if (!Regex("[a-z][a-z0-9_]{0,79}").matches(text)) {
            invalid()
        }
        return text
    }

    /**
     * Only the outer type and size are checked here; each element is validated by the caller's
     * mapping.
     */
    private fun list(value: Any?, max: Int): List<*> {
        val list = value as? List<*> ?: invalid()
        if (list.size > max) invalid()
        return list
    }

    /**
     * Unknown cells imply possible charges: mayHaveCharges=false with unknownCells=3 is rejected,
     * while true with 0 is accepted.
     */
    private fun moneyFacts(value: Map<String, Any?>): Pair<Boolean, Int> {
        val may = bool(value["mayHaveCharges"])
        val unknown = count(value["unknownCells"], 200)
        if (unknown > 0 && !may) invalid()
        return may to unknown
    }

    /**
     * The three limits and the history age and policy must equal fixed values. They are checked
     * only, not carried over, and each used or retained count is capped at its limit.
     */
    fun retention(value: Map<String, Any?>): BundleRetention {
        fields(value, "window", "resources", "history")
        val window = map(value["window"]).also {
            fields(it, "id", "expiresAt", "used", "limit")
            if (number(it["limit"]) != 64L) invalid()
        }
        val resources = map(value["resources"]).also {
            fields(it, "used", "limit")
            if (number(it["limit"]) != 20L) invalid()
        }
        val history = map(value["history"]).also {
            fields(it, "retained", "limit", "maxAgeDays", "policy")
            if (number(it["limit"]) != 64L || number(it["maxAgeDays"]) != 30L ||
                it["policy"] != HISTORY_POLICY
            ) {
                invalid()
            }
        }
        // The window limit is passed as the literal 64, which the check above has already made
        // equal to the input.
        return BundleRetention(
            BundleWindow(
                id(window["id"]),
                number(window["expiresAt"]),
                count(window["used"], 64),
                64,
            ),
            count(resources["used"], 20),
            count(history["retained"], 64),
        )
    }

    /**
     * Exactly four keys; the same shape is rebuilt inline in metadata for cue data.
     */
    fun binding(value: Map<String, Any?>): BundleBinding {
        fields(value, "bundleId", "planHash", "bindingEpoch", "contentRevision")
        return BundleBinding(
            id(value["bundleId"]),
            hash(value["planHash"]),
            id(value["bindingEpoch"]),
            number(value["contentRevision"]),
        )
    }

    /**
     * The returned status is one of three values, and resource later requires it to equal the
     * resource state.
     */
    fun deletion(value: Map<String, Any?>): BundleDeletion {
        fields(value, "requestId", "resourceId", "status", "mayHaveCharges", "unknownCells")
        val (may, unknown) = moneyFacts(value)
        return BundleDeletion(
            id(value["requestId"]),
            id(value["resourceId"]),
            one(value["status"], setOf("deleting", "cleanup_pending", "deleted")),
            may,
            unknown,
        )
    }

    /**
     * deletion is the only optional key; every other listed key must be present, even when its
     * value is null.
     */
    fun resource(value: Map<String, Any?>): BundleResource {
        fields(
            value,
            required = setOf(
                "id", "planRequestId", "planHash", "planRevision", "revision", "state",
                "scriptId", "scriptRevision", "productRevision", "voices",
                "segmentCount", "totalAssets", "completedAssets", "prepareRequestId",
                "mayHaveCharges", "unknownCells", "cleanupPending", "lastReason",
                "prepareOffer",
            ),
            optional = setOf("deletion"),
        )
        // planRevision must be 1 and is not kept in the result.
        if (number(value["planRevision"]) != 1L) invalid()

        val id = id(value["id"])
        val planHash = hash(value["planHash"])
        // One to four voices, each with exactly voiceId and rate.
        val voices = list(value["voices"], 4).map {
            map(it).also { item -> fields(item, "voiceId", "rate") }
                .let { item ->
                    BundleVoice(
                        rawVoice(item["voiceId"]),
                        rate(item["rate"]),
                    )
                }
        }
        // An empty list or a repeated voiceId is rejected.
        if (voices.isEmpty() ||
            voices.map { it.voiceId }.toSet().size != voices.size
        ) {
            invalid()
        }
        val segments = number(value["segmentCount"], 1, 100).toInt()
        val assets = number(value["totalAssets"], 1, 200).toInt()
        // One asset per voice per segment: 2 voices × 50 segments needs totalAssets = 100. With
        // the 200 cap, 3 voices × 100 segments (300) already fails the range check above.
        if (assets != voices.size * segments) invalid()
        val completed = count(value["completedAssets"], assets)
        val (may, unknown) = moneyFacts(value)
        // Completed and unknown cells share the asset budget: with 10 assets, completed 7 and
        // unknown 4 is rejected because 11 > 10.
        if (unknown > assets || completed + unknown > assets) invalid()
        val state = one(
            value["state"],
            setOf(
                "planned", "queued", "preparing", "ready", "failed", "uncertain",
                "cancelled", "revoked", "deleting", "cleanup_pending",
            ),
        )
        // ready means every asset is complete and none is unknown.
        if (state == "ready" && (completed != assets || unknown != 0)) invalid()
        val offer = map(value["prepareOffer"]).also {
            fields(
                it,
                "offerId",
                "planHash",
                "expiresAt",
                "statementVersion",
                "maxSynthesisRequests",
                "estimatedPrice",
            )
            // estimatedPrice must be present and null, the offer must repeat the resource's
            // planHash, and maxSynthesisRequests must equal the asset count.
            if (it["statementVersion"] != STATEMENT || it["estimatedPrice"] != null ||
                hash(it["planHash"]) != planHash ||
                number(it["maxSynthesisRequests"], 1, 200) !=
                assets.toLong()
            ) {
                invalid()
            }
        }.let {
            // The offer stores the resource's planHash and asset count rather than re-reading them
            // from the offer map.
            BundleOffer(id(it["offerId"]), planHash, number(it["expiresAt"]), assets)
        }

        val cleanup = bool(value["cleanupPending"])
        val deletion = if ("deletion" in value) deletion(map(value["deletion"])) else null
        // A deletion record must be present exactly when the state is deleting or cleanup_pending,
        // and ready cannot coexist with cleanupPending.
        if ((state in setOf("deleting", "cleanup_pending")) != (deletion != null) ||
            (state == "ready" && cleanup)
        ) {
            invalid()
        }
        // The embedded deletion must point at this resource and report the same status as its
        // state.
        if (deletion != null && (deletion.resourceId != id || deletion.status != state)) {
            invalid()
        }
        // productRevision, prepareRequestId and lastReason may be null; their readers run only on
        // non-null values.
        return BundleResource(
            id,
            id(value["planRequestId"]),
            planHash,
            number(value["revision"]),
            state,
            id(value["scriptId"]),
            number(value["scriptRevision"]),
            value["productRevision"]?.let(::number),
            voices,
            segments,
            assets,
            completed,
            value["prepareRequestId"]?.let { id(it) },
            may,
            unknown,
            cleanup,
            value["lastReason"]?.let(::code),
            offer,
            deletion,
        )
    }

    fun operation(value: Map<String, Any?>): BundleOperation {
        // kind and status are read before the key-set check because the allowed keys depend on
        // both.
        val kind = one(value["kind"], setOf("plan", "bind", "prepare", "delete"))
        val status = str(value["status"])
        val base = setOf("requestId", "kind", "resourceId", "requestHash", "status")
        val requestId = id(value["requestId"])
        val resourceId = id(value["resourceId"])
        // Retired operations: any kind except bind may be deleted, and each carries money facts
        // plus windowId for plans.
        if (status == "deleted") {
            if (kind == "bind") invalid()
            fields(
                value,
                base +
                    setOf("mayHaveCharges", "unknownCells") +
                    if (kind == "plan") setOf("windowId") else emptySet(),
            )
            val (may, unknown) = moneyFacts(value)
            val requestHash = value["requestHash"]?.let(::hash)
            // A missing requestHash is tolerated only on a prepare with no possible charges, so a
            // retired plan without a hash is rejected.
            if (requestHash == null && (kind != "prepare" || may || unknown != 0)) invalid()
            return BundleOperation.Retired(
                requestId,
                kind,
                resourceId,
                requestHash,
                if (kind == "plan") id(value["windowId"]) else null,
                may,
                unknown,
            )
        }
        // For live operations each kind fixes its own allowed statuses and extra keys.
        return when (kind) {
            "plan" -> {
                fields(value, base + "windowId")
                if (status != "planned") invalid()
                BundleOperation.Plan(
                    requestId,
                    resourceId,
                    hash(value["requestHash"]),
                    id(value["windowId"]),
                )
            }
            "bind" -> {
                // A bound operation embeds a full binding checked by the shared binding reader.
                fields(value, base + setOf("binding", "windowId"))
                if (status != "bound") invalid()
                BundleOperation.Bind(
                    requestId,
                    resourceId,
                    hash(value["requestHash"]),
                    id(value["windowId"]),
                    binding(map(value["binding"])),
                )
            }
            "delete" -> {
                fields(value, base + setOf("mayHaveCharges", "unknownCells"))
                // Only the two in-progress delete statuses are live; deleted goes through the
                // retired branch.
                if (status !in setOf("deleting", "cleanup_pending")) invalid()
                val (may, unknown) = moneyFacts(value)
                BundleOperation.Delete(
                    requestId,
                    resourceId,
                    hash(value["requestHash"]),
                    status,
                    may,
                    unknown,
                )
            }
            else -> {
                // consent and requestHash must be present as keys but may be null; the rule below
                // decides which combinations pass.
                fields(
                    value,
                    base + setOf("consent", "mayHaveCharges", "unknownCells", "confirmedAssets"),
                )
                // planned is absent here, so a prepare never reports the plan status.
                if (status !in setOf(
                        "queued", "preparing", "ready", "failed", "uncertain",
                        "cancelled", "revoked", "deleting", "cleanup_pending",
                    )
                ) {
                    invalid()
                }
                val (may, unknown) = moneyFacts(value)
                val confirmed = count(value["confirmedAssets"], 200)
                // Confirmed and unknown assets share the 200 cap; 150 confirmed with 60 unknown is
                // rejected.
                if (confirmed + unknown > 200) invalid()
                val requestHash = value["requestHash"]?.let(::hash)
                val consent = value["consent"]?.let {
                    map(it).also { item ->
                        fields(item, "statementVersion", "acceptedBy", "acceptedAt")
                        // Consent must name the same statement version that resource offers
                        // require.
                        if (item["statementVersion"] != STATEMENT) invalid()
                    }.let { item ->
                        BundleConsent(str(item["acceptedBy"], 200), number(item["acceptedAt"]))
                    }
                }
                // A prepare without hash and consent is only valid as a charge-free cancellation.
                if ((requestHash == null) != (consent == null) ||
                    (requestHash == null && (status != "cancelled" || may || unknown != 0 || confirmed != 0))
                ) {
                    invalid()
                }
                BundleOperation.Prepare(
                    requestId,
                    resourceId,
                    requestHash,
                    status,
                    consent,
                    may,
                    unknown,
                    confirmed,
                )
            }
        }
    }

    /**
     * The plain form has only items, while the export form must also carry policy and totals.
     */
    fun history(value: Map<String, Any?>, export: Boolean): BundleHistory {
        fields(value, if (export) setOf("items", "policy", "totals") else setOf("items"))
        // Up to 64 entries, each with exactly eight keys; prepareRequestId may be null.
        val items = list(value["items"], 64).map {
            map(it).also { item ->
                fields(
                    item,
                    "resourceId", "deletedAt", "title", "planRequestId",
                    "prepareRequestId", "deleteRequestId", "mayHaveCharges", "unknownCells",
                )
            }.let { item ->
                val (may, unknown) = moneyFacts(item)
                BundleHistoryEntry(
                    id(item["resourceId"]),
                    number(item["deletedAt"]),
                    str(item["title"], 200),
                    id(item["planRequestId"]),
                    item["prepareRequestId"]?.let(::id),
                    id(item["deleteRequestId"]),
                    may,
                    unknown,
                )
            }
        }
        // Each resourceId may appear at most once.
        if (items.map { it.resourceId }.toSet().size != items.size) invalid()
        if (!export) return BundleHistory(items, null, null)

        if (value["policy"] != HISTORY_POLICY) invalid()
        val totals = map(value["totals"]).also {
            fields(it, "deleted", "unknownCharges")
        }.let { item -> number(item["deleted"], 0) to number(item["unknownCharges"], 0) }
        val unknownEntries = items.count { it.unknownCells > 0 }
        // Totals must cover the listed items: with 3 items, 1 of which has unknown cells, (deleted
        // 5, unknownCharges 1) passes, while deleted 2 or unknownCharges 0 fails, and
        // unknownCharges can never exceed deleted.
        if (totals.first < items.size || totals.second < unknownEntries || totals.second > totals.first) {
            invalid()
        }
        return BundleHistory(items, totals.first, totals.second)
    }

    /**
     * code is read first because it decides the key set; message is validated for type and length
     * but not kept.
     */
    fun error(value: Map<String, Any?>): BundleError {
        fields(value, "error")
        val body = map(value["error"])
        val code = code(body["code"])
        str(body["message"], 500)
        // These two codes must also report outcome "unknown" and retryAllowed false.
        val ambiguous = code in setOf("operation_not_retained", "bundle_window_closed")
        fields(
            body,
            if (ambiguous) setOf("code", "message", "outcome", "retryAllowed") else setOf("code", "message"),
        )
        if (ambiguous && (body["outcome"] != "unknown" || body["retryAllowed"] != false)) {
            invalid()
        }
        // The flag is true for the two ambiguous codes and for bundle_operation_not_found, and
        // false for every other code.
        return BundleError(code, ambiguous || code == "bundle_operation_not_found")
    }

    /**
     * The wrapper must hold exactly this one key, and its value must be a string-keyed map.
     */
    fun unwrap(value: Map<String, Any?>, key: String): Map<String, Any?> {
        fields(value, key)
        return map(value[key])
    }

    /**
     * A prepare whose status is deleted parses as Retired and fails this cast, so only live
     * prepares are accepted.
     */
    fun prepareResponse(value: Map<String, Any?>): Pair<BundleOperation.Prepare, Boolean> {
        fields(value, "operation", "accepted")
        return (operation(map(value["operation"])) as? BundleOperation.Prepare ?: invalid()) to
            bool(value["accepted"])
    }

    /**
     * The binding is parsed by the shared reader, and applied must be a boolean.
     */
    fun bindResponse(value: Map<String, Any?>): Pair<BundleBinding, Boolean> {
        fields(value, "binding", "applied")
        return binding(map(value["binding"])) to bool(value["applied"])
    }

    /**
     * Unlike number, fractional values are allowed here, and any numeric type among the four is
     * widened to Double before the BundleChecks.rate test.
     */
    private fun rate(value: Any?): Double {
        if (value !is Int && value !is Long && value !is Double && value !is Float) {
            invalid()
        }
        val rate = (value as Number).toDouble()
        if (!BundleChecks.rate(rate)) invalid()
        return rate
    }

    /**
     * No length, trim or control-character check is applied here; acceptance rests only on
     * BundleChecks.voice.
     */
    private fun rawVoice(value: Any?): String {
        val voice = value as? String ?: invalid()
        if (!BundleChecks.voice(voice)) invalid()
        return voice
    }

    /**
     * Looser than str: surrounding whitespace and control characters other than NUL are kept, up
     * to 32000 characters.
     */
    private fun cueText(value: Any?): String {
        val text = value as? String ?: invalid()
        if (text.isBlank() || text.length > 32000 ||
            text.any { it.code == 0 }
        ) {
            invalid()
        }
        return text
    }

    /**
     * The full form is parsed only when a bundle key is present; otherwise voiceId and audioPath
     * are ignored. cue calls no fields check, so unknown keys pass.
     */
    private fun cue(value: Map<String, Any?>): BundleCue =
        if ("audioBundle" in value || "bundleOptions" in value || "bundleSegmentIndex" in value) {
            BundleCue(
                id(value["id"]),
                str(value["kind"]),
                str(value["status"]),
                cueText(value["text"]),
                voiceId = if ("voiceId" in value) rawVoice(value["voiceId"]) else null,
                audioPath = if ("audioPath" in value) str(value["audioPath"], 160) else null,
                metadata = if ("audioBundle" in value) metadata(value["audioBundle"]) else null,
                options = if ("bundleOptions" in value) options(value["bundleOptions"]) else null,
                segmentIndex = if ("bundleSegmentIndex" in value) count(value["bundleSegmentIndex"], 99) else null,
                hasOtherAudioSource = "audioSource" in value || "filler" in value,
            )
        } else {
            BundleCue(
                id(value["id"]),
                str(value["kind"]),
                str(value["status"]),
                cueText(value["text"]),
            )
        }

    /**
     * Up to four options, each with exactly seven keys; uniqueness and the text-hash match are
     * checked by sessionProjection.
     */
    private fun options(value: Any?): List<BundleOption> =
        list(value, 4).map {
            map(it).also { item ->
                fields(item, "voiceId", "rate", "id", "textHash", "byteLength", "sha256", "audioPath")
            }.let { item ->
                BundleOption(
                    rawVoice(item["voiceId"]),
                    rate(item["rate"]),
                    id(item["id"]),
                    hash(item["textHash"]),
                    number(item["byteLength"], 1, BundleChecks.MAX_AUDIO_BYTES.toLong()).toInt(),
                    hash(item["sha256"]),
                    str(item["audioPath"], 160),
                )
            }
        }

    /**
     * Carries binding fields inline beside asset data, with byteLength bounded like options.
     */
    private fun metadata(value: Any?): BundleMetadata = map(value).also { item ->
        fields(
            item,
            "bundleId", "planHash", "bindingEpoch", "contentRevision", "controlEpoch", "assetId",
            "sha256", "byteLength", "segmentIndex", "rate",
        )
    }.let { item ->
        BundleMetadata(
            BundleBinding(
                id(item["bundleId"]),
                hash(item["planHash"]),
                id(item["bindingEpoch"]),
                number(item["contentRevision"]),
            ),
            number(item["controlEpoch"]),
            id(item["assetId"]),
            hash(item["sha256"]),
            number(item["byteLength"], 1, BundleChecks.MAX_AUDIO_BYTES.toLong()).toInt(),
            count(item["segmentIndex"], 99),
            rate(item["rate"]),
        )
    }

    fun sessionProjection(
        value: Map<String, Any?>,
    ): BundleSnapshot {
        // currentCue must be present as a key but may be null, which gives a snapshot with no
        // current cue.
        if (!value.containsKey("currentCue")) invalid()
        val binding = if ("audioBundleBinding" in value) binding(map(value["audioBundleBinding"])) else null
        val controlEpoch = if ("audioBundleControlEpoch" in value) number(value["audioBundleControlEpoch"]) else null
        // BundleSnapshot.validate runs before the queue is examined.
        val snapshot = BundleSnapshot(
            id(value["id"]),
            str(value["status"]),
            number(value["contentRevision"]),
            binding,
            controlEpoch,
            value["currentCue"]?.let { cue(map(it)) },
        ).also(BundleSnapshot::validate)

        // A bound session must include a queue key, because list rejects a missing or null value.
        if (binding != null || "queue" in value) {
            for (entry in list(value["queue"], 1000)) {
                val queued = cue(map(entry))
                // Bundle data is only allowed on queued script cues of a bound session.
                if (queued.options != null || queued.metadata != null || queued.segmentIndex != null) {
                    // Bundle cues may carry options and a segment index only, with no metadata,
                    // voiceId, audioPath or other audio source. Option voice IDs and asset IDs
                    // must be unique, and each textHash must equal BundleChecks.sha of the cue
                    // text's UTF-8 bytes.
                    if (binding == null || queued.kind != "script" || queued.status != "queued" ||
                        queued.hasOtherAudioSource || queued.metadata != null ||
                        queued.voiceId != null || queued.audioPath != null ||
                        queued.segmentIndex == null ||
                        queued.options.isNullOrEmpty() ||
                        queued.options.map { it.voiceId }.toSet().size != queued.options.size ||
                        queued.options.any { it.textHash != BundleChecks.sha(queued.text.toByteArray()) } ||
                        queued.options.map { it.assetId }.toSet().size != queued.options.size
                    ) {
                        invalid()
                    }
                } else if (binding != null && queued.kind == "script") {
                    invalid()
                }
            }
        }
        return snapshot
    }

    /**
     * Up to 500 cues, parsed with the same cue reader but without the queue's bundle rules.
     */
    fun completionHistory(value: Map<String, Any?>): List<BundleCue> =
        list(value["cueHistory"], 500)
            .map { cue(map(it)) }
}
