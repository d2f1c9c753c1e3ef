/*
 * Converts service JSON into filler preparation models and writes filler options back into
 * settings JSON. Fields are read through strict typed helpers that throw IllegalArgumentException
 * on a missing or mistyped value, and ranges and catalog membership are then checked with require,
 * so one bad field fails the whole parse. status validates the service status document and passes
 * its active preparation to receipt, which must then belong to the given session. put goes the
 * other way and merges options into the pacing object of the settings.
 */
package com.dorvinix.live

import org.json.JSONArray
import org.json.JSONObject

internal object FillerPreparationModels {
    private fun string(value: JSONObject, key: String): String =
        value.opt(key) as? String ?: throw IllegalArgumentException("短语 $key 格式无效。")

    private fun bool(value: JSONObject, key: String): Boolean =
        value.opt(key) as? Boolean ?: throw IllegalArgumentException("短语 $key 格式无效。")

    /**
     * Only boxed Int or Long values pass, so a Double such as 5.0 or any other Number type is
     * rejected even when it is whole.
     */
    private fun integer(value: JSONObject, key: String): Long =
        (value.opt(key) as? Number)?.takeIf { it is Int || it is Long }?.toLong()
            ?: throw IllegalArgumentException("短语 $key 须为整数。")

    private fun strings(value: JSONObject, key: String): List<String> {
        val array = value.optJSONArray(key)
            ?: throw IllegalArgumentException("短语 $key 列表无效。")
        // One non-string element fails the whole list, and an empty array gives an empty list.
        return List(array.length()) { array.opt(it) as? String ?: throw IllegalArgumentException("短语选项无效。") }
    }

    private fun objects(value: JSONObject, key: String): List<JSONObject> {
        val array = value.optJSONArray(key) ?: throw IllegalArgumentException("短语 $key 列表无效。")
        return List(array.length()) { array.optJSONObject(it) ?: throw IllegalArgumentException("短语记录无效。") }
    }

    /**
     * isNull is also true for an absent key, so a missing error gives null. Otherwise it needs an
     * object with a string message, cut to 500 characters.
     */
    private fun error(value: JSONObject): String? = when {
        value.isNull("error") -> null
        else -> string(value.optJSONObject("error") ?: throw IllegalArgumentException("短语错误信息无效。"), "message")
            .take(500)
    }

    /**
     * A null object gives the defaults. The integers reach FillerPreparationPolicy.options as
     * decimal strings, so 5 becomes "5".
     */
    fun options(value: JSONObject?): FillerPreparationOptions = if (value == null) {
        FillerPreparationOptions()
    } else {
        FillerPreparationPolicy.options(
            bool(value, "enabled"),
            strings(value, "phraseIds"),
            integer(value, "everyBoundaries").toString(),
            integer(value, "minIntervalSeconds").toString(),
        )
    }

    fun put(settings: JSONObject, options: FillerPreparationOptions) {
        // Without a pacing object, a default is built with pacing off, a 400 ms base pause and 80
        // ms variation, and it is stored back under pacing.
        val pacing = settings.optJSONObject("pacing")?.let(::copyJson)
            ?: JSONObject().put("enabled", false).put("basePauseMs", 400).put("variationMs", 80)
        pacing.put(
            "fillers",
            JSONObject()
                .put("enabled", options.enabled)
                .put("phraseIds", JSONArray(options.phraseIds))
                .put("everyBoundaries", options.everyBoundaries)
                .put("minIntervalSeconds", options.minIntervalSeconds),
        )
        settings.put("pacing", pacing)
    }

    fun receipt(
        value: JSONObject,
        expected: FillerPreparationIdentity? = null,
    ): FillerPreparationReceipt {
        val identity = FillerPreparationIdentity(
            string(value, "sessionId"),
            string(value, "windowId"),
            string(value, "id"),
        )
        FillerPreparationPolicy.identity(identity)
        // A null expected skips this match, which is how status reads its active preparation.
        require(expected == null || identity == expected) { "准备回执不属于原请求。" }
        val status = string(value, "status")
        require(status in FillerPreparationPolicy.statuses) { "准备状态不受支持。" }
        val progress = value.optJSONObject("progress") ?: throw IllegalArgumentException("准备进度无效。")
        val completed = integer(progress, "completed")
        val total = integer(progress, "total")
        // total must be 0 to 6 and completed cannot exceed it, so completed 4 with total 3 fails.
        require(total in 0 until 7 && completed in 0..total) { "准备进度超出范围。" }
        val items = objects(value, "items").map { item ->
            val phraseId = string(item, "phraseId")
            val voiceId = string(item, "voiceId")
            val itemStatus = string(item, "status")
            require(phraseId in FillerPolicy.phrases && FillerPolicy.voiceId(voiceId) &&
                itemStatus in FillerPreparationPolicy.itemStatuses
            ) { "准备明细无法确认。" }
            FillerPreparationItem(phraseId, voiceId, itemStatus, error(item))
        }
        // The number of items must equal total, and each phrase and voice pair may appear once.
        // The same phrase under two voices is allowed, but a repeated pair is not.
        require(items.size.toLong() == total && items.map { it.phraseId to it.voiceId }.distinct().size == items.size) {
            "准备明细与进度不一致。"
        }
        return FillerPreparationReceipt(
            identity,
            status,
            completed.toInt(),
            total.toInt(),
            items,
            bool(value, "transportPending"),
            error(value),
        )
    }

    fun status(value: JSONObject, sessionId: String): FillerPreparationStatus {
        val contractVersion = integer(value, "contractVersion")
        // Services older than FillerPolicy.CONTRACT are rejected, as are versions beyond the Int
        // range.
        require(contractVersion in FillerPolicy.CONTRACT.toLong()..Int.MAX_VALUE.toLong()) {
            "服务尚未支持过渡短语。"
        }
        val configured = bool(value, "configured")
        val speechProfileId = if (value.isNull("speechProfileId")) null else string(value, "speechProfileId")
        // A configured profile needs a non-null id that passes hashId. An unconfigured one must
        // have a null or absent id.
        require(
            if (configured) speechProfileId != null && FillerPolicy.hashId(speechProfileId)
            else speechProfileId == null,
        ) { "正式音色配置身份无效。" }
        val window = value.optJSONObject("preparationWindow")
            ?: throw IllegalArgumentException("准备窗口无效。")
        val windowId = string(window, "id")
        // remainingMs must be 0 to 600000, and maxRequests must be exactly 64.
        require(
            FillerPolicy.routeId(windowId) &&
                integer(window, "remainingMs") in 0..600_000L &&
                integer(window, "maxRequests") == 64L,
        ) { "准备窗口无法确认。" }

        val phraseObjects = objects(value, "phraseCatalog")
        // The list must hold exactly three records, and their ids taken as a set must equal the
        // keys of FillerPolicy.phrases.
        require(phraseObjects.size == 3 &&
            phraseObjects.map { string(it, "id") }.toSet() == FillerPolicy.phrases.keys,
        ) { "固定短语目录不匹配。" }
        // Each entry must be version 1 with text identical to the local phrase. Any change is
        // reported as needing a client update.
        require(phraseObjects.all { item ->
            integer(item, "version") == 1L && FillerPolicy.phrases[string(item, "id")] == string(item, "text")
        }) { "固定短语内容已变化，请更新客户端。" }

        val voiceIds = strings(value, "voiceIds")
        require(
            voiceIds.size <= 64 && voiceIds.distinct().size == voiceIds.size &&
                voiceIds.all(FillerPolicy::voiceId),
        ) {
            "本场音色列表无效。"
        }
        val prepared = objects(value, "prepared").map { item ->
            val phraseId = string(item, "phraseId")
            val voiceId = string(item, "voiceId")
            val frameDurationMs = item.opt("frameDurationMs") as? Number
            // Prepared records are accepted only when configured is true, so an unconfigured
            // status with any prepared entry fails. frameDurationMs can be any finite number above
            // 0 and up to 2400. Only the phrase and voice ids are kept.
            require(
                configured && phraseId in FillerPolicy.phrases && voiceId in voiceIds &&
                    string(item, "speechProfileId") == speechProfileId &&
                    FillerPolicy.hashId(string(item, "assetId")) &&
                    integer(item, "byteLength") in 1L..FillerPolicy.AUDIO_BYTES.toLong() &&
                    frameDurationMs != null &&
                    frameDurationMs.toDouble().isFinite() &&
                    frameDurationMs.toDouble() > 0 && frameDurationMs.toDouble() <= 2400,
            ) { "已准备音频记录无法确认。" }
            FillerPreparedAsset(phraseId, voiceId)
        }
        val active = if (value.isNull("activePreparation")) null else {
            receipt(value.getJSONObject("activePreparation"))
        }
        // The receipt is parsed without an expected identity, so its session id is the only
        // ownership check here.
        require(active == null || active.identity.sessionId == sessionId) {
            "准备任务不属于当前场次。"
        }
        return FillerPreparationStatus(
            configured, speechProfileId, windowId, voiceIds, prepared,
            bool(value, "needsPreparation"), active,
        )
    }
}
