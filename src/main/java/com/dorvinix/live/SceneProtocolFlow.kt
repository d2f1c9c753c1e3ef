/*
 * Runs a server-side session-creation workflow through `api`, and fails with coded
 * SceneProtocolException errors whenever identity, status or local journal state has moved. Every
 * public step starts with access(). It reads the account and status, derives a binding and opens
 * that binding's journal. The step then checks caller-held review objects against this fresh state
 * through sameIdentity and original. The usual order is: content builds and validates settings,
 * review re-fetches and freezes them to canonical JSON, and create records the request in the
 * journal before posting it. query, observe, stop, cancel, playback and the control calls then act
 * on the journal's record. Reads go through get, which checks cancellation around each call, and
 * posted bodies are zero-filled in finally blocks.
 */
package com.dorvinix.live

class SceneProtocolFlow(
    private val api: SceneProtocolApi,
    private val namespace: String,
    private val debug: Boolean,
    private val journalFor: (SceneProtocolBinding) -> SceneProtocolJournal,
    private val decode: (ByteArray) -> Map<String, Any?>,
    private val current: () -> Boolean)
{
    /**
     * Only sameIdentity sets this flag, and nothing shown resets it. After one mismatch, every
     * later check() on this instance fails with scene_protocol_identity_changed, so continuing
     * needs a new instance.
     */
    private var identityRejected = false

    // Fails once an identity change was seen or the operation is no longer current.
    private fun check()
    {
        // Identity is tested before current(), so a flow that is both rejected and cancelled
        // reports the identity change.
        sceneRequire(!identityRejected, "scene_protocol_identity_changed")
        sceneRequire(current(), "scene_protocol_cancelled")
    }

    /**
     * Compares a fresh access against the account and binding captured in an earlier object. It
     * sets identityRejected before throwing, so the failure outlives this call through check().
     */
    private fun sameIdentity(
        actual: SceneProtocolAccess, account: SceneProtocolAccount?,
        binding: SceneProtocolBinding)
    {
        if (actual.account != account || actual.binding != binding)
        {
            identityRejected = true
            throw SceneProtocolException("scene_protocol_identity_changed")
        }
    }

    /**
     * Lets same-module callers ask the cancellation predicate without reaching the lambda itself.
     */
    internal fun currentForOperation(): Boolean = current()

    /**
     * The order matters here. The account is read first and the status is read under it. The
     * account is then re-read so that a change between the two reads is rejected. Only then is a
     * binding derived, and the journal must report that same binding. With includeLocal=false the
     * journal snapshot is not read, and an empty snapshot (null record, not foreign-pending) is
     * used instead; repairLocal relies on this.
     */
    fun access(includeLocal: Boolean = true): SceneProtocolAccess
    {
        val account = identity()
        val status = SceneProtocolModels.status(
            get("/v1/session-creations/status", account), account)
        // A null account means identity() skipped the account read. Status was then fetched
        // without an account and there is nothing to re-confirm.
        if (account != null)
        {
            sceneRequire(SceneProtocolModels.authorizedAccount(
                get("/v1/account")) == account, "scene_protocol_identity_changed")
        }
        check()
        // The binding is built from endpoint, debug flag, status, account and namespace. If any of
        // these changes between calls, the binding differs, and later sameIdentity and original
        // checks fail.
        val binding = SceneProtocolModels.binding(api.endpoint, debug, status, account,
            namespace)
        val journal = journalFor(binding)
        // journalFor is only trusted once it returns a journal whose binding equals the one
        // requested.
        sceneRequire(journal.binding == binding, "scene_protocol_identity_changed")
        val snapshot = if (includeLocal) journal.snapshot(current)
            else SceneProtocolSnapshot(null, false)
        // A second check after the journal read catches cancellation or rejection that happened
        // while the snapshot was taken.
        check()
        return SceneProtocolAccess(account, status, binding, journal, snapshot)
    }

    /**
     * Local argument checks run before any network call. Next come one access read and one
     * capabilities read, then each optional feature is validated against capabilities and account
     * authority. The content is then fetched and the account re-confirmed. The result is the
     * parsed content with the caller's settings copied in.
     */
    fun content(
        scriptId: String, useSavedVoices: Boolean = false,
        scriptLoop: Boolean = false, reportIntervalSeconds: Int = 0,
        rewriteEnabled: Boolean = false,
        rewriteStyle: String = "自然口语，保留已确认事实。",
        maxAiRequests: Int = 200, replyEnabled: Boolean = false,
        useSavedReplyPolicy: Boolean = false,
        interactions: SceneInteractionConfig? = null,
        idle: SceneIdleConfig? = null,
        questions: SceneQuestionConfig? = null,
        reportConfig: SceneReportConfig? = null): SceneProtocolContent
    {
        SceneProtocolModels.id(scriptId)
        SceneProtocolContentModels.reportSeconds(reportIntervalSeconds)
        val access = access()
        val capabilities = get("/v1/capabilities")
        SceneProtocolContentModels.capability(capabilities, access.account != null)
        // The rewrite settings are validated as active whenever rewrite, reply or questions is on.
        // For example, replyEnabled=true with rewriteEnabled=false still passes true here.
        SceneProtocolContentModels.rewriteSettings(rewriteEnabled || replyEnabled ||
            questions != null, rewriteStyle, maxAiRequests)
        if (useSavedReplyPolicy)
        {
            // A saved reply policy is only accepted together with replyEnabled.
            sceneRequire(replyEnabled, "scene_reply_policy_invalid")
            SceneProtocolContentModels.replyPolicyCapability(capabilities)
        }
        questions?.let { question ->
            question.validate()
            SceneQuestionConfig.capability(capabilities)
            // Questions need "like" in the enabled interactions and an account with an
            // authorizationId. A null interactions gives null, not true, and so fails.
            sceneRequire(interactions?.enabled?.contains("like") == true &&
                access.account?.authorizationId != null,
                "scene_question_needs_likes")
        }
        idle?.let {
            it.validate()
            SceneIdleConfig.capability(capabilities)
            // Idle and interaction configs both need an authorized account, so anonymous access is
            // refused for them.
            sceneRequire(access.account?.authorizationId != null,
                "scene_protocol_authority_required")
        }
        interactions?.let {
            it.validate()
            SceneInteractionConfig.capability(capabilities)
            sceneRequire(access.account?.authorizationId != null,
                "scene_protocol_authority_required")
        }
        if (replyEnabled)
        {
            // Both Long 1 and Int 1 are accepted because the decoded map may hold either boxed
            // type, and boxed Long never equals boxed Int. Any other value, including a missing
            // key, fails.
            sceneRequire(capabilities["sceneSpeechReplyContractVersion"] == 1L ||
                capabilities["sceneSpeechReplyContractVersion"] == 1,
                "scene_reply_upgrade_required")
        }
        if (rewriteEnabled)
        {
            sceneRequire(capabilities["sceneSpeechRewriteContractVersion"] == 1L ||
                capabilities["sceneSpeechRewriteContractVersion"] == 1,
                "scene_rewrite_upgrade_required")
        }
        reportConfig?.let {
            it.validate()
            // The report config's interval must equal the separate reportIntervalSeconds argument.
            // For example, 30 against 60 fails with scene_report_settings_invalid.
            sceneRequire(it.intervalSeconds == reportIntervalSeconds,
                "scene_report_settings_invalid")
            sceneRequire(capabilities["sceneReportCustomizationContractVersion"] == 1L ||
                capabilities["sceneReportCustomizationContractVersion"] == 1,
                "scene_report_upgrade_required")
        }
        // A zero interval skips the report contract check entirely.
        if (reportIntervalSeconds > 0)
        {
            sceneRequire(capabilities["sceneReportContractVersion"] == 1L ||
                capabilities["sceneReportContractVersion"] == 1,
                "scene_report_upgrade_required")
        }
        if (useSavedVoices) {
            // Voice capability is checked against a fresh capabilities read rather than the map
            // fetched above.
            SceneProtocolContentModels.voiceCapability(get("/v1/capabilities"))
        }
        // The version argument is 4 only when saved voices are requested and null otherwise. The
        // reply flag mirrors useSavedReplyPolicy, so review must fetch with the same pair.
        val map = get(
            "/v1/session-creations/content?scriptId=$scriptId&expectedScope=${
                access.binding.scopeId}", access.account,
            if (useSavedVoices) 4 else null,
            useSavedReplyPolicy)
        val content = SceneProtocolContentModels.parse(map, access.account,
            access.binding, scriptId, useSavedVoices, useSavedReplyPolicy)
        // Re-confirming the account after the content read rejects content fetched while the
        // account changed mid-call.
        if (access.account != null)
        {
            sceneRequire(SceneProtocolModels.authorizedAccount(
                get("/v1/account")) == access.account,
                "scene_protocol_identity_changed")
        }
        // toSet and toMap give the returned config its own collections, so later changes to the
        // caller's collections do not reach it. rewriteStyle was validated untrimmed but is stored
        // trimmed.
        return content.copy(scriptLoop = scriptLoop,
            reportIntervalSeconds = reportIntervalSeconds,
            rewriteEnabled = rewriteEnabled, rewriteStyle = rewriteStyle.trim(),
            maxAiRequests = maxAiRequests, replyEnabled = replyEnabled,
            interactionConfig = interactions?.copy(
                enabled = interactions.enabled.toSet(),
                templates = interactions.templates.toMap()),
            idleConfig = idle?.copy(), questionConfig = questions?.copy(),
            reportConfig = reportConfig?.copy())
    }

    /**
     * Re-fetches the content under current identity and requires it to match the earlier fetch
     * field by field. It then freezes the request as canonical JSON for create.
     */
    fun review(content: SceneProtocolContent): SceneProtocolReview
    {
        val access = access()
        sameIdentity(access, content.account, content.binding)
        // An anonymous access passes this role check, because a null role is not "viewer".
        sceneRequire(access.account?.role != "viewer", "scene_protocol_role_required")
        sceneRequire(access.status.available, "scene_protocol_full")
        // A new review is blocked while the journal holds any record or reports a foreign pending
        // entry.
        sceneRequire(!access.local.foreignPending && access.local.record == null,
            "scene_protocol_pending")
        SceneProtocolContentModels.capability(get("/v1/capabilities"),
            access.account != null)
        if (content.questionConfig != null) {
            SceneQuestionConfig.capability(get("/v1/capabilities"))
        }
        if (content.idleConfig != null) {
            SceneIdleConfig.capability(get("/v1/capabilities"))
        }
        if (content.interactionConfig != null) {
            SceneInteractionConfig.capability(get("/v1/capabilities"))
        }
        // The audio and reply flags come from what the earlier content carried. They drive the
        // same version and reply arguments content used, so both fetches ask for the same
        // representation.
        val audio = content.voiceAssignment != null
        val reply = content.replyPolicy != null
        if (reply)
        {
            SceneProtocolContentModels.replyPolicyCapability(get("/v1/capabilities"))
        }

        if (audio) SceneProtocolContentModels.voiceCapability(get("/v1/capabilities"))
        val fresh = SceneProtocolContentModels.parse(get(
            "/v1/session-creations/content?scriptId=${content.expected["scriptId"]
            }&expectedScope=${access.binding.scopeId}", access.account,
            if (audio) 4 else null, reply),
            access.account, access.binding, content.expected["scriptId"] as String,
            audio, reply)
        // Voice assignment and reply policy are compared through their canonical encodings. The
        // other fields use equals.
        sceneRequire(fresh.expected == content.expected &&
            fresh.script == content.script && fresh.product == content.product &&
            fresh.reviewGrant == content.reviewGrant &&
            SceneProtocolCanonical.encode(fresh.voiceAssignment) ==
            SceneProtocolCanonical.encode(content.voiceAssignment) &&
            SceneProtocolCanonical.encode(fresh.replyPolicy) ==
            SceneProtocolCanonical.encode(content.replyPolicy),
            "scene_protocol_content_changed")
        val request = SceneProtocolContentModels.request(content)
        val canonical = SceneProtocolCanonical.encode(request)
        // audioEnabled is always false here, which is the only value create accepts.
        return SceneProtocolReview(access.account, access.binding, canonical,
            content.expected["scriptId"] as String, false)
    }

    /**
     * Re-validates the frozen request from its own JSON rather than from the review's content. The
     * journal records it with begin and issues a permit with dispatch, and only then is it posted.
     * The receipt is stored, and the journal's re-read record is returned.
     */
    fun create(review: SceneProtocolReview): SceneProtocolRecord
    {
        val admitted = SceneProtocolCreationAdmission.requireAccount(review.account)
        sceneRequire(!review.audioEnabled, "scene_protocol_request_unsupported")
        val access = access()
        sameIdentity(access, review.account, review.binding)
        sceneRequire(access.account?.role != "viewer" && access.status.available,
            "scene_protocol_role_required")
        SceneProtocolContentModels.capability(get("/v1/capabilities"),
            access.account != null)
        val requestBytes = review.requestJson.toByteArray(Charsets.UTF_8)
        val request = decode(requestBytes)
        SceneProtocolContentModels.expected(
            SceneProtocolModels.map(request["expectedContent"]), review.scriptId)
        // The decoded request must re-encode to exactly the stored string. Any requestJson that is
        // not already in the form SceneProtocolCanonical.encode produces fails with
        // scene_protocol_request_invalid.
        sceneRequire(SceneProtocolCanonical.encode(request) == review.requestJson,
            "scene_protocol_request_invalid")
        SceneProtocolCreationAdmission.requireRequest(request, admitted)
        // Feature capabilities are derived from the request's settings map, so they follow what
        // will actually be sent.
        if (SceneQuestionConfig.from(SceneProtocolModels.map(request["settings"])) != null) {
            SceneQuestionConfig.capability(get("/v1/capabilities"))
        }
        if (SceneIdleConfig.from(SceneProtocolModels.map(request["settings"])) != null) {
            SceneIdleConfig.capability(get("/v1/capabilities"))
        }
        if (SceneProtocolModels.map(request["settings"])["interactionAtBoundary"] ==
            true) SceneInteractionConfig.capability(get("/v1/capabilities"))
        // Audio and reply are read from the presence of request keys, not from
        // review.audioEnabled.
        val audio = request.containsKey("expectedVoiceAssignment")
        val reply = request.containsKey("expectedReplyPolicy")
        if (reply)
        {
            SceneProtocolContentModels.replyPolicyCapability(get("/v1/capabilities"))
        }
        if (audio) SceneProtocolContentModels.voiceCapability(get("/v1/capabilities"))
        check()
        // The journal records the request before anything is sent. The returned record supplies
        // the requestId, scope and expected server hash used below.
        val prepared = access.journal.begin(request, review.audioEnabled, current)
        val record = prepared.record
        // The posted body wraps the request with the journal's requestId and scope, encoded
        // canonically.
        val bytes = SceneProtocolCanonical.encode(mapOf(
            "requestId" to record.requestId,
            "expectedScope" to record.binding.scopeId, "request" to request))
            .toByteArray(Charsets.UTF_8)
        // The request body is wiped once it has been sent.
        return try
        {
            // The check between dispatch and post stops the send if cancellation or rejection
            // happened after the permit was issued.
            check(); val permit = access.journal.dispatch(prepared, api.clientKey,
                bytes, current); check(); val response = api.post(
                "/v1/session-creations", bytes, permit, access.account, current,
                if (audio) 4 else null, reply)
            val receipt = SceneProtocolModels.receipt(decode(response),
                access.account, record.requestId, record.binding.scopeId,
                record.expectedServerHash)
            // The receipt is validated against the record's requestId, scope and expected hash
            // before it is stored.
            access.journal.remember(record, receipt); check()
            // The result is the journal's re-read record, not the local one. A missing record is
            // reported as scene_protocol_original_changed.
            access.journal.snapshot(current).record
                ?: throw SceneProtocolException("scene_protocol_original_changed")
        } finally { bytes.fill(0) }
    }

    /**
     * Ties a caller's record to the journal's current record. requestId, bodyHash and
     * expectedServerHash must all match, the binding must match, and no foreign pending entry may
     * exist.
     */
    private fun original(access: SceneProtocolAccess,
        review: SceneProtocolRecord): SceneProtocolRecord
    {
        sceneRequire(access.binding == review.binding && !access.local.foreignPending,
            "scene_protocol_identity_changed")
        val record = access.local.record
        sceneRequire(record != null && record.requestId == review.requestId &&
            record.bodyHash == review.bodyHash && record.expectedServerHash ==
            review.expectedServerHash, "scene_protocol_original_changed")
        return record!!
    }

    /**
     * Reads the server's view of the request, stores the validated receipt and returns the
     * journal's updated record.
     */
    fun query(review: SceneProtocolRecord): SceneProtocolRecord
    {
        val access = access()
        val record = original(access, review)
        val response = get("/v1/session-creations/${
            review.requestId}?expectedScope=${review.binding.scopeId}", access.account)
        val receipt = SceneProtocolModels.receipt(response, access.account,
            review.requestId, review.binding.scopeId, review.expectedServerHash)
        access.journal.remember(record, receipt); check()
        return access.journal.snapshot(current).record
            ?: throw SceneProtocolException("scene_protocol_original_changed")
    }

    /**
     * The journal issues the cancel body and permit for the matched record. The body is zeroed
     * after the post whether it succeeds or throws.
     */
    fun cancel(review: SceneProtocolRecord, explicit: Boolean): SceneProtocolRecord
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val access = access()
        sceneRequire(access.account?.role != "viewer", "scene_protocol_role_required")
        val record = original(access, review)
        val(body, permit) = access.journal.cancelPermit(record, api.clientKey,
            explicit = true, current)
        try
        {
            check(); val response = api.post("/v1/session-creations/${
                review.requestId}/cancel", body, permit, access.account, current)
            val receipt = SceneProtocolModels.receipt(decode(response), access.account,
                review.requestId, review.binding.scopeId, review.expectedServerHash)
            access.journal.remember(record, receipt); check()
            return access.journal.snapshot(current).record
                ?: throw SceneProtocolException("scene_protocol_original_changed")
        }
        finally { body.fill(0) }
    }

    /**
     * Needs read capability. The session is requested with scope and expected request hash, so it
     * is bound to this record. The returned observation carries the journal's record after the
     * receipt is stored.
     */
    fun observe(review: SceneProtocolRecord): SceneProtocolObservation
    {
        val access = access()
        val record = original(access, review)
        SceneProtocolModels.readCapability(get("/v1/capabilities"))
        val path = "/v1/session-creations/${review.requestId
            }/session?expectedScope=${review.binding.scopeId
            }&expectedRequestHash=${review.expectedServerHash}"
        val observed = SceneProtocolModels.observation(get(path, access.account),
            access.account, record)
        access.journal.remember(record, observed.receipt); check()
        return observed.copy(
            record = access.journal.snapshot(current).record!!)
    }

    /**
     * The caller's observation and a fresh one must both show stopped, with equal receipt and
     * contentRevision, before the journal finishes. observe runs its own access, so identity is
     * read again afterwards.
     */
    fun finishStopped(review: SceneProtocolObservation, explicit: Boolean)
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val fresh = observe(review.record)
        sceneRequire(fresh.account == review.account && fresh.receipt == review.receipt &&
            fresh.session["status"] == "stopped" && review.session["status"] == "stopped" &&
            fresh.session["contentRevision"] == review.session["contentRevision"],
            "scene_protocol_confirmation_required")
        val access = access()
        sceneRequire(access.account?.role != "viewer", "scene_protocol_role_required")
        sameIdentity(access, review.account, review.record.binding)
        original(access, review.record)
        access.journal.finishStopped(fresh, explicit = true, current); check()
    }

    fun stop(review: SceneProtocolObservation, explicit: Boolean): SceneProtocolObservation
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        // Identity is checked before the account requirement and capability read, so a changed
        // identity fails first.
        val access = access(); sameIdentity(access, review.account, review.record.binding)
        val account = access.account ?: throw SceneProtocolException(
            "scene_protocol_authority_required")
        SceneProtocolCreationAdmission.requireAccount(account)
        SceneProtocolStop.requireCapability(get("/v1/capabilities"))
        val record = original(access, review.record); val fresh = observe(record)
        sceneRequire(fresh.account == account && fresh.receipt == review.receipt,
            "scene_protocol_identity_changed")
        // A session that is already stopped is returned without requesting a permit or posting.
        if (fresh.session["status"] == "stopped") return fresh
        val template = SceneProtocolStop.prepare(record)
        val(body, permit) = access.journal.stopPermit(record, api.clientKey,
            account, explicit = true, current)
        try
        {
            check(); template.verify(decode(api.post(template.path, body, permit,
                account, current)), account)
        } finally { body.fill(0) }
        // A verified stop response alone does not end the call. A separate observe must show
        // stopped under the same account, or scene_protocol_stop_unconfirmed is thrown.
        val verified = observe(record)
        sceneRequire(verified.account == account &&
            verified.session["status"] == "stopped",
            "scene_protocol_stop_unconfirmed"); return verified
    }

    /**
     * A fresh access that has also been checked against the caller's record.
     */
    fun rereadFor(review: SceneProtocolRecord): SceneProtocolAccess =
        access().also { original(it, review) }

    /**
     * Playback needs an authorized account. The account is re-read after the playback fetch, so a
     * playback obtained while the account changed is rejected.
     */
    fun playback(review: SceneProtocolRecord): SceneProtocolPlayback
    {
        val access = access(); val record = original(access, review)
        val account = access.account ?: throw SceneProtocolException(
            "scene_protocol_authority_required")
        SceneProtocolStop.requireCapability(get("/v1/capabilities"))
        val path = "/v1/session-creations/${review.requestId
            }/playback?expectedScope=${review.binding.scopeId
            }&expectedRequestHash=${review.expectedServerHash}"
        val playback = SceneProtocolControl.playback(
            get(path, account), account, record)
        sceneRequire(SceneProtocolModels.authorizedAccount(get("/v1/account")) ==
            account, "scene_protocol_identity_changed"); check(); return playback
    }

    /**
     * Runs preflight between two playback reads. The token passed as expectedToken must still be
     * current afterwards, and the later playback is returned.
     */
    internal fun preflight(review: SceneProtocolRecord):
        Pair<SceneProtocolPlayback, ScenePreflight> {
        val base = playback(review)
        sceneRequire(InstanceLiveCheckProjection.exact(
            get("/v1/capabilities")["scenePreflightContractVersion"], 1L),
            "scene_preflight_upgrade_required")
        val path = "/v1/session-creations/${review.requestId
            }/playback/preflight?expectedScope=${review.binding.scopeId
            }&expectedRequestHash=${review.expectedServerHash
            }&expectedToken=${base.token}"
        val result = ScenePreflight.parse(get(path, base.account),
            base.account, base.record, base.token)
        val after = playback(review)
        sceneRequire(after.account == base.account && after.token == base.token,
            "scene_protocol_control_changed")
        return after to result
    }

    /**
     * The action is checked against the caller's playback before any network call. A fresh
     * playback must still show the same token and cueHash, so a stale review cannot issue a
     * control. The outcome is stored through rememberControl, and playback is re-read from the
     * journal's updated record.
     */
    fun control(review: SceneProtocolPlayback, action: String, explicit: Boolean):
        SceneProtocolPlayback
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        SceneProtocolControl.requireAction(review, action)
        val access = access(); sameIdentity(access, review.account, review.record.binding)
        val record = original(access, review.record); val fresh = playback(record)
        sceneRequire(fresh.account == review.account && fresh.token == review.token &&
            fresh.cueHash == review.cueHash, "scene_protocol_control_changed")
        val prepared = access.journal.beginControl(fresh, action, true, current)
        // beginControl is expected to leave a control on the record. The stored control is what
        // the server result is validated against.
        val stored = prepared.record.control!!
        val (body, permit) = access.journal.dispatchControl(prepared, api.clientKey, current)
        try {
            check(); access.journal.rememberControl(prepared.record,
                SceneProtocolControl.result(decode(api.post(SceneProtocolControl.path(record),
                    body, permit, review.account, current)), review.account,
                    prepared.record, stored))
            check()
        } finally { body.fill(0) }
        val updated = access.journal.snapshot(current).record ?: throw SceneProtocolException("scene_protocol_original_changed")
        return playback(updated)
    }

    /**
     * Follows the control path, but the journal entry comes from beginSpeechAck, and the
     * completion must first match the playback through requireCurrent.
     */
    fun ackSpeech(
        review: SceneProtocolPlayback, completion: SceneSpeechCompletion,
        explicit: Boolean): SceneProtocolPlayback
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        completion.original.requireCurrent(review)
        val access = access(); sameIdentity(access, review.account, review.record.binding)
        val record = original(access, review.record); val fresh = playback(record)
        sceneRequire(fresh.account == review.account && fresh.token == review.token &&
            fresh.cueHash == review.cueHash, "scene_protocol_control_changed")
        val prepared = access.journal.beginSpeechAck(fresh, completion, true, current)
        val stored = prepared.record.control!!
        val(body, permit) = access.journal.dispatchControl(prepared, api.clientKey, current)
        try {
            check(); access.journal.rememberControl(prepared.record,
                SceneProtocolControl.result(decode(api.post(SceneProtocolControl.path(record),
                    body, permit, review.account, current)), review.account,
                    prepared.record, stored))
            check()
        } finally { body.fill(0) }
        val updated = access.journal.snapshot(current).record
            ?: throw SceneProtocolException("scene_protocol_original_changed")
        return playback(updated)
    }

    /**
     * Recovers the outcome of an already stored control request with a GET, without posting. A
     * record with no control fails with scene_protocol_control_invalid.
     */
    fun queryControl(target: SceneProtocolRecord): SceneProtocolPlayback {
        val access = access(); val record = original(access, target)
        val stored = record.control ?: throw SceneProtocolException("scene_protocol_control_invalid")
        val account = access.account ?: throw SceneProtocolException("scene_protocol_authority_required")
        SceneProtocolStop.requireCapability(get("/v1/capabilities"))
        access.journal.rememberControl(record, SceneProtocolControl.result(
            get(SceneProtocolControl.query(record, stored), account), account, record, stored))
        check(); val updated = access.journal.snapshot(current).record!!
        return playback(updated)
    }

    /**
     * Cancels the stored control by posting to the control path plus its requestId and "/cancel",
     * then returns playback for the journal's updated record.
     */
    fun cancelControl(target: SceneProtocolRecord, explicit: Boolean): SceneProtocolPlayback
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required"); val access = access()
        val record = original(access, target); val account = access.account ?: throw SceneProtocolException("scene_protocol_authority_required")
        SceneProtocolStop.requireCapability(get("/v1/capabilities"))
        val stored = record.control ?: throw SceneProtocolException("scene_protocol_control_invalid")
        val(body, permit) = access.journal.cancelControlPermit(record, api.clientKey,
            account, explicit = true, current)
        try {
            check(); access.journal.rememberControl(record, SceneProtocolControl.result(
                decode(api.post(SceneProtocolControl.path(record) + "/${stored.requestId
                    }/cancel", body, permit, account, current)), account, record, stored))
            check()
        } finally { body.fill(0) }
        val updated = access.journal.snapshot(current).record!!; return playback(updated)
    }

    /**
     * Reads identity without the local snapshot and retries the journal close. If inspectRecovery
     * finds a token, it recovers it. The full access returned at the end reflects the repaired
     * journal.
     */
    fun repairLocal(explicit: Boolean): SceneProtocolAccess
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val access = access(includeLocal = false)
        sceneRequire(access.account?.role != "viewer", "scene_protocol_role_required")
        check(); access.journal.retryClose(); check()
        access.journal.inspectRecovery(current)?.let {
            access.journal.recover(it.token, explicit = true, current)
        }
        return access()
    }

    /**
     * query runs first, so the check below sees the server's latest receipt. original is then
     * matched against that queried record rather than the caller's.
     */
    fun finishCancelled(review: SceneProtocolRecord, explicit: Boolean)
    {
        sceneRequire(explicit, "scene_protocol_confirmation_required")
        val record = query(review)
        sceneRequire(record.receipt?.status == "cancelled",
            "scene_protocol_confirmation_required")
        val access = access()
        sceneRequire(access.account?.role != "viewer", "scene_protocol_role_required")
        original(access, record)
        access.journal.finishCancelled(record, explicit = true, current); check()
    }

    /**
     * check runs before the call, after the response and after decoding. Cancellation or identity
     * rejection at any stage discards the result.
     */
    private fun get(path: String, account: SceneProtocolAccount? = null,
        version: Int? = null, replyPolicyReviewed: Boolean = false):
        Map<String, Any?>
    {
        check(); val response = api.get(path, account, current, version,
            replyPolicyReviewed); check(); val result = decode(response)
        check(); return result
    }

    /**
     * The account is only read when the capabilities map passes SceneProtocolModels.capabilities.
     * Otherwise the flow proceeds with a null account.
     */
    private fun identity(): SceneProtocolAccount? =
        if (SceneProtocolModels.capabilities(get("/v1/capabilities")))
            SceneProtocolModels.authorizedAccount(get("/v1/account")) else null
}
