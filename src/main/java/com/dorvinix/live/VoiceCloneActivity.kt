/*
 * Manages cloud voice clones for one identity: it reads the service status and clone list, keeps
 * one local WAV draft, uploads it and creates a clone, activates a clone after showing its fee
 * offer, plays the first synthesis, and revokes or deletes clones. Upload, create, activate,
 * revoke and delete requests are first reserved in the local journal under a fresh request id,
 * then sent, and the answer or an unknown outcome is written back, so the journal list can later
 * query, cancel or forget them. Most work goes through task, which runs one job at a time on a
 * single worker thread that writes the volatile fields, then posts the result to the main thread
 * only if the bound clone context still accepts the ticket captured at the start. bind sets the
 * namespace-scoped files, storage and journal and must run before journal use; in instance mode it
 * runs only after the owner account has been read, and requests then use the v2 paths with that
 * owner and scope.
 */
package com.dorvinix.live

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Cloud voice clones (云端音色): the service's clone status and consent, one local WAV sample
 * (imported or recorded) with its local preview, upload and creation, the paid activation with its
 * first-synthesis preview, revocation and deletion, and the local journal of every cloud request
 * with query, cancel, forget and recovery of an interrupted local write. Opened with
 * [EXTRA_INSTANCE] it works on the current customer instance (v2, owner only) instead of the
 * connection (v1). One task runs at a time on the worker; results of an older identity are dropped.
 */
class VoiceCloneActivity : Activity() {
    /**
     * Carries worker results and upload progress back to the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so queued tasks and draft discards run strictly in order; as a daemon it does
     * not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "kirin-voice-clone").apply { isDaemon = true } }
    /**
     * Shared across screens; bind re-keys it to this namespace and the new context's epoch.
     */
    private val gate = VoiceCloneImportGate.shared()
    private lateinit var store: LocalStore
    private lateinit var profile: ConnectionProfile
    /**
     * Captured once in onCreate; journalCurrent compares it with the connection barrier, so a
     * connection change stops journal writes and polling.
     */
    private lateinit var connection: ConnectionIdentityBarrier.Ticket
    private lateinit var api: VoiceCloneApi

    // The identity this screen works for; set once by bind.
    @Volatile private var account: CreditInstanceAccount? = null
    /**
     * Derived from account, so it is null on v1; sent with every v2 call except the status read.
     */
    @Volatile private var scope: String? = null
    @Volatile private var cloneContext: VoiceCloneContext? = null
    /**
     * Captured from cloneContext at bind; task results and journal writes are accepted only while
     * the context still accepts this ticket, and onDestroy invalidates the context.
     */
    @Volatile private var contextTicket: VoiceCloneContextTicket? = null
    /**
     * These four stay uninitialised until bind, which in instance mode happens only after an
     * asynchronous owner read; render checks journal before touching any of them.
     */
    private lateinit var namespace: String
    private lateinit var files: VoiceCloneFiles
    private lateinit var storage: CloudRecordingStorage
    private lateinit var journal: VoiceCloneJournal

    // What the service and the journal said last; written on the worker before the post to main.
    @Volatile private var status: CloneStatus? = null
    @Volatile private var clones: List<CloneResource> = emptyList()
    @Volatile private var records: List<VoiceCloneRecord> = emptyList()
    /**
     * While a recovery is pending, records is kept empty and the recovery is shown in its place.
     */
    @Volatile private var recovery: VoiceJournalRecovery? = null
    @Volatile private var journalIssue: String? = null
    /**
     * For v1 both flags equal canManage; for v2 they come from the two capability endpoints.
     */
    @Volatile private var revocable = false
    @Volatile private var deletable = false
    /**
     * The ticket of the latest call; message uses it to describe an I/O failure, and task resets
     * it to null so a stale ticket is never used.
     */
    @Volatile private var request: VoiceCloneRequestTicket? = null

    /**
     * At most one local sample; a replaced draft is discarded.
     */
    private var draft: VoiceCloneDraft? = null
    /**
     * Read and written only on the main thread.
     */
    private var busy = false
    /**
     * Non-null while the recording dialog is open, which blocks opening a second one.
     */
    private var recording: CloudRecordingDialog? = null
    private var localPreview: VoiceCloneLocalPreview? = null
    private var firstPreview: VoiceCloneV2Preview? = null
    /**
     * Grant from the shared preview gate for the first-synthesis playback; cancelled when playback
     * ends or the activity is destroyed.
     */
    private var previewTicket: VoiceClonePreviewTicket? = null

    private lateinit var heading: TextView
    private lateinit var feedback: AsyncFeedbackView
    private lateinit var progress: TextView
    private lateinit var previewLine: TextView
    private lateinit var stopRequest: Button
    private lateinit var content: LinearLayout
    private lateinit var consent: CheckBox
    private lateinit var name: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        val capture = store.captureConnection()
        connection = capture.ticket
        profile = capture.value
        // The api is built from the captured profile, so every call on this screen uses that
        // endpoint and token even if the stored profile changes later.
        api = VoiceCloneApi(profile.endpoint, profile.token, BuildConfig.DEBUG)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        root.addView(label("云端音色", 23f))
        heading = label("").also(root::addView)
        feedback = AsyncFeedbackView(this).also(root::addView)
        progress = label("").apply { visibility = View.GONE; root.addView(this) }
        previewLine = label("").apply { visibility = View.GONE; root.addView(this) }
        // Cancels whatever request the api has in flight; render shows the button only while busy.
        stopRequest = button(root, "停止当前请求") { api.cancel() }.apply { visibility = View.GONE }
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; root.addView(this) }
        // consent and name are created once and re-added on every render, so the tick and the
        // typed name survive content.removeAllViews.
        consent = CheckBox(this).apply {
            text = "我已阅读并同意以上授权：上传本机样本、创建音色，仅用于当前客户的直播。"
            setTextColor(Color.WHITE)
        }
        name = EditText(this).apply {
            hint = "音色名称"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.rgb(150, 156, 168))
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(root) })
        // Instance mode defers bind until the owner is known; until then render returns early
        // because journal is not initialised.
        if (intent.getBooleanExtra(EXTRA_INSTANCE, false)) openInstance() else {
            bind(profile.namespace, null)
            refresh()
        }
    }

    override fun onStop() {
        super.onStop()
        // Nothing records or plays on for a screen that is no longer in front.
        recording?.cancel()
        localPreview?.stop()
        firstPreview?.stop()
    }

    /**
     * The context is invalidated first, so journalCurrent turns false and worker-side journal
     * writes and polling stop before the request is cancelled.
     */
    override fun onDestroy() {
        cloneContext?.invalidate()
        api.cancel()
        previewTicket?.let(VoiceClonePreviewGate.shared::cancel)
        // The worker accepts no new work; a task already running still finishes, and its posted
        // result is dropped by the isDestroyed check.
        worker.shutdown()
        super.onDestroy()
    }

    /** True while this screen, its connection and the identity it was bound to are all still current. */
    fun journalCurrent(): Boolean {
        // No ticket means bind has not run yet, so nothing is current.
        val ticket = contextTicket ?: return false
        return !isFinishing && !isDestroyed && ConnectionIdentityLifecycle.barrier.current(connection) &&
            cloneContext?.accepts(ticket) == true
    }

    // Local storage of one identity: drafts, recording scratch and journal each under their own root.
    private fun bind(value: String, owner: CreditInstanceAccount?) {
        namespace = value
        account = owner
        scope = owner?.let(VoiceCloneV2Wire::scope)
        // For namespace "ns" the layout is filesDir/voice-clone/drafts, voice-clone/recording/ns
        // as scratch, and voice-clone/journal keyed by "ns".
        val root = File(filesDir, "voice-clone")
        val drafts = File(root, "drafts")
        val scratch = File(root, "recording")
        files = VoiceCloneFiles(drafts, value, File(scratch, value), scratch)
        storage = CloudRecordingStorage(File(scratch, value), drafts, scratch)
        journal = VoiceCloneJournal(File(root, "journal"), value)
        // A fresh context per bind, so tickets captured under an earlier identity are no longer
        // accepted.
        val context = VoiceCloneContext(value)
        cloneContext = context
        contextTicket = context.capture()
        gate.bind(value, context.epoch())
        renderInstanceLocal()
    }

    private fun openInstance() {
        heading.text = "客户实例音色：正在核对客户身份。"
        // Runs before bind, so task captures no context ticket and the result is delivered unless
        // the activity is destroyed.
        task("正在读取客户实例", {
            // The lambda lets the instance API stop once the activity is destroyed; the scope is
            // derived from the endpoint and the owner it returns.
            val owner = InstanceContentApi(profile.endpoint, profile.token) { !isDestroyed }.account()
            owner to CloneInstancePolicy.scope(profile.endpoint, owner)
        }) { (owner, value) ->
            bind(value, owner)
            refresh()
        }
    }

    private fun renderInstanceLocal() {
        val owner = account
        heading.text = if (owner == null) {
            "本服务连接的云端音色。样本先保存在本机，经你授权后才会上传。"
        } else {
            "客户实例：${owner.tenantName} · 实例 ${owner.tenantInstanceId.take(8)}。样本先保存在本机，经你授权后才会上传。"
        }
    }

    /**
     * v1 uses the api's base path, v2 the fixed instance path.
     */
    private fun base() = if (account == null) VoiceCloneApi.BASE else "/v2/voice-clones"

    /**
     * The empty callback is enough because task renders after every result.
     */
    private fun refresh() = task("正在读取云端音色状态", { readRemote(); readLocal() }) {}

    // Status, resource list and, for an instance, what revoking and deleting may do; all are read
    // before any is kept, so a render in between never shows half of a refresh.
    private fun readRemote() {
        // The clone list is fetched only when the service reports it is configured; otherwise it
        // stays empty.
        val read = VoiceCloneModels.status(call("${base()}/status", "GET", null, null))
        val list = if (read.configured) VoiceCloneModels.list(call(base(), "GET", null, null)) else emptyList()
        val (revoke, delete) = if (account == null) {
            read.canManage to read.canManage
        } else {
            VoiceCloneV2Wire.revocationCapability(call("/v2/voice-clones/revocation-capabilities", "GET", null, null)) to
                VoiceCloneV2Wire.deletionCapability(call("/v2/voice-clones/deletion-capabilities", "GET", null, null))
        }
        revocable = revoke
        deletable = delete
        clones = list
        status = read
    }

    // The journal and any interrupted local write; a journal that cannot be read is shown, not cleared.
    private fun readLocal() {
        try {
            // A pending recovery hides the record list until it is resolved.
            recovery = journal.inspectRecovery()
            records = if (recovery == null) journal.all() else emptyList()
            journalIssue = null
        } catch (error: Exception) {
            // A failed read clears the list and shows the message, leaving the journal files
            // untouched.
            records = emptyList()
            journalIssue = message(error)
        }
    }

    /** One JSON call; v1 answers carry the value under [key] (status and list have none), v2 answers the scope envelope. */
    private fun call(path: String, method: String, body: JSONObject?, key: String?, ticket: VoiceCloneRequestTicket = api.capture()): Map<String, Any?> {
        request = ticket
        // GET calls pass no body.
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        val owner = account
        val response = if (owner == null) {
            api.json(path, method, bytes, ticket)
        } else {
            // The v2 status call is sent without a scope; all other v2 paths carry it.
            api.v2Json(path, method, bytes, owner, if (path == "/v2/voice-clones/status") null else scope, ticket)
        }
        return parse(response, key)
    }

    private fun parse(response: VoiceCloneHttpResponse, key: String?): Map<String, Any?> {
        val owner = account
        return try {
            if (owner != null) {
                // v2 answers are unwrapped for this owner and must carry status 200.
                VoiceCloneV2Wire.value(response, owner, 200)
            } else {
                val json = JSONObject(VoiceCloneApi.utf8(response.bytes))
                if (key == null) VoiceCloneModels.json(json) else VoiceCloneModels.envelope(json, key)
            }
        } finally {
            // The response bytes are zeroed once parsed, whether parsing succeeded or threw.
            response.bytes.fill(0)
        }
    }

    /**
     * "vc-" followed by the 32 hex digits of a random UUID with its dashes removed.
     */
    private fun newRequestId() = "vc-" + UUID.randomUUID().toString().replace("-", "")

    /**
     * The digest of the serialized body; send compares it with the reserved record, so a request
     * id cannot be sent with a different body.
     */
    private fun payloadHash(body: JSONObject) = VoiceCloneModels.digest(body.toString().toByteArray(Charsets.UTF_8))

    // Writes the prepared record before anything is sent, so every cloud request can be found again.
    private fun reserve(kind: String, requestId: String, body: JSONObject, uploadId: String?, resourceId: String?): VoiceCloneRecord =
        journal.reserve(
            VoiceCloneRecord(requestId, kind, payloadHash(body), "prepared", System.currentTimeMillis(), uploadId, resourceId),
            { journalCurrent() },
        )

    /**
     * Sends the reserved request [requestId] and records what the service answered: the upload
     * state or the operation's phase. A refusal marks the record failed; a send whose outcome is
     * unknown marks it so.
     */
    private fun send(path: String, requestId: String, body: JSONObject, kind: String, payloadHash: String, key: String, ticket: VoiceCloneRequestTicket): Any {
        // The request must already be reserved with the same kind and payload hash, so nothing
        // unjournaled is ever posted through here.
        val record = journal.find(requestId)
        if (record == null || record.kind != kind || record.payloadHash != payloadHash) throw VoiceCloneException("request_conflict")
        // Marked submitted before the network call, so an interrupted send still shows as sent.
        journal.update(requestId, "submitted", current = { journalCurrent() })
        val value = try {
            call(path, "POST", body, key, ticket)
        } catch (error: Throwable) {
            // Records failed or unknown where the error allows it, then rethrows so the task shows
            // the failure.
            unknown(requestId, ticket, error)
            throw error
        }
        // Upload receipts store the upload state and id; every other kind stores the phase derived
        // from the operation, and each receipt must echo the original request id.
        return if (key == "upload") {
            VoiceCloneModels.upload(value).also {
                require(it.requestId == requestId && it.id != null) { "上传回执与原编号不一致。" }
                journal.update(requestId, it.state, uploadId = it.id, current = { journalCurrent() })
            }
        } else {
            VoiceCloneModels.operation(value, account != null).also {
                require(it.requestId == requestId && it.kind == kind) { "操作回执与原编号不一致。" }
                journal.update(requestId, VoiceCloneJournal.phaseFor(it), resourceId = it.resourceId, current = { journalCurrent() })
            }
        }
    }

    /**
     * The body is hashed again here, so it must serialize the same way it did at reserve.
     */
    private fun submit(path: String, requestId: String, body: JSONObject, kind: String, key: String): Any =
        send(path, requestId, body, kind, payloadHash(body), key, api.capture())

    private fun unknown(requestId: String, ticket: VoiceCloneRequestTicket, error: Throwable) {
        // HTTP 400–499 means the service refused, so the record becomes failed; an outcome the api
        // classes as unknown becomes outcome_unknown; any other error leaves the record at
        // submitted. runCatching keeps a journal failure from hiding the original error.
        val phase = when {
            error is VoiceCloneHttpException && error.status in 400..499 -> "failed"
            api.failureCategory(ticket, error) == "remote_outcome_unknown" -> "outcome_unknown"
            else -> return
        }
        runCatching { journal.update(requestId, phase, current = { journalCurrent() }) }
    }

    // Reads a pending operation again until it settles, at most POLLS times.
    private fun settle(first: CloneOperation): CloneOperation {
        // At most 20 reads 500 ms apart, about 10 s in all; a still-pending operation is returned
        // as is, and a change of identity aborts with cancelled.
        var operation = first
        repeat(POLLS) {
            if (operation.status != "pending") return operation
            Thread.sleep(POLL_MS)
            if (!journalCurrent()) throw VoiceCloneException("cancelled")
            operation = query(operation.requestId, operation.kind)
        }
        return operation
    }

    private fun query(requestId: String, kind: String): CloneOperation {
        val operation = VoiceCloneModels.operation(call("${base()}/operations/$requestId", "GET", null, "operation"), account != null)
        // A receipt of kind cancel is accepted too, since the service may report the original
        // request as a cancel operation.
        require(operation.requestId == requestId && (operation.kind == kind || operation.kind == "cancel")) { "操作回执与原编号不一致。" }
        journal.update(requestId, VoiceCloneJournal.phaseFor(operation), resourceId = operation.resourceId, current = { journalCurrent() })
        return operation
    }

    private fun readUpload(uploadId: String): CloneUpload =
        VoiceCloneModels.upload(call("${base()}/uploads/$uploadId", "GET", null, "upload"))

    // --- local sample ---

    private fun chooseWav() {
        if (busy) return
        val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("audio/wav", "audio/x-wav", "audio/wave"))
        }
        startActivityForResult(pick, IMPORT)
    }

    @Deprecated("Activity result API of the platform")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only import results that carry a document URI are handled.
        if (requestCode == IMPORT && resultCode == RESULT_OK && uri != null) importWav(uri)
    }

    private fun importWav(uri: Uri) {
        // The old draft is read on the main thread, then discarded on the worker only after the
        // new one has been prepared; a failed discard is ignored.
        val previous = draft
        task("正在校验 WAV 样本", {
            val ticket = gate.begin()
            val next = files.prepare(ticket) { contentResolver.openInputStream(uri) ?: throw VoiceCloneException("draft_unavailable") }
            previous?.let { old -> runCatching { files.discard(old) } }
            next
        }) { next ->
            draft = next
            done("样本已保存在本机", "尚未上传。可先试听，再勾选授权后上传。")
        }
    }

    private fun record() {
        // Ignored while busy or while the recording dialog is already open.
        if (busy || recording != null) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD)
            return
        }
        openRecording()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != RECORD) return
        // Only the first result is checked, since only one permission is requested.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openRecording()
        else feedback.bind(FeedbackState(FeedbackPhase.ERROR, "麦克风权限未开启", "未录音。可改为从系统文件导入 WAV。"))
    }

    private fun openRecording() {
        // The callbacks check whether the identity is current, hand over an accepted draft, and
        // clear the dialog reference and re-render when it closes.
        recording = CloudRecordingDialog(
            this, gate, files, storage,
            { journalCurrent() },
            { accepted -> adopt(accepted) },
            { recording = null; render() },
        ).also { it.show() }
    }

    private fun adopt(next: VoiceCloneDraft) {
        val previous = draft
        draft = next
        // The old draft is discarded on the worker outside task, so busy is not set; handing over
        // the same draft again discards nothing.
        if (previous != null && previous != next) worker.execute { runCatching { files.discard(previous) } }
        done("录音已保存为本机样本", "尚未上传。可先试听，再勾选授权后上传。")
    }

    private fun previewDraft() {
        val sample = draft ?: return
        // Only one preview of either kind plays at a time.
        if (localPreview != null || firstPreview != null) return
        val preview = VoiceCloneLocalPreview(this, files, gate, { journalCurrent() }, ::showPreview) {
            localPreview = null
            render()
        }
        try {
            localPreview = preview
            preview.play(sample)
            render()
        } catch (error: Throwable) {
            // Cleared before fail so the preview button returns on the next render.
            localPreview = null
            fail(error)
        }
    }

    private fun discardDraft() {
        val sample = draft ?: return
        task("正在移除本机样本", { files.discard(sample) }) {
            draft = null
            done("本机样本已移除", "")
        }
    }

    private fun showPreview(text: String) {
        previewLine.text = text
        previewLine.visibility = View.VISIBLE
    }

    // --- upload and create ---

    private fun upload() {
        val sample = draft ?: return
        // Needs both a draft and a status read, because the body carries the consent values from
        // that status.
        val read = status ?: return
        val title = name.text.toString().trim()
        if (!consent.isChecked) {
            feedback.bind(FeedbackState(FeedbackPhase.ERROR, "尚未授权", "请先阅读并勾选上方授权，再上传样本。"))
            return
        }
        // The name must be 1–40 UTF-16 characters with no control character below 0x20, so a
        // newline (0x0A) is rejected.
        if (title.isEmpty() || title.length > 40 || title.any { it.code < 0x20 }) {
            feedback.bind(FeedbackState(FeedbackPhase.ERROR, "请填写音色名称", "名称 1–40 个字，不含换行。"))
            return
        }
        // Owner and scope are read on the main thread before the worker takes over.
        val owner = account
        val slot = scope
        task("正在上传样本并创建音色", {
            val requestId = newRequestId()
            // The body ties the upload to the consent version, text hash and purpose that were
            // shown, and sends JSON null when no upload window is open.
            val body = JSONObject()
                .put("requestId", requestId)
                .put("consentVersion", read.consent.version)
                .put("consentTextHash", read.consent.textHash)
                .put("purpose", read.consent.purpose)
                .put("sample", VoiceCloneModels.sampleJson(sample.sample))
                .put("windowId", read.window?.id ?: JSONObject.NULL)
            reserve("upload", requestId, body, null, null)
            val opened = submit("${base()}/uploads", requestId, body, "upload", "upload") as CloneUpload
            val uploadId = checkNotNull(opened.id)
            // The pin callback throws cancelled as soon as the identity is no longer current.
            val pinned = files.pin(sample) { if (!journalCurrent()) throw VoiceCloneException("cancelled") }
            val sent = try {
                val ticket = api.capture()
                request = ticket
                // Every progress callback is posted to the main thread.
                val onProgress: (Long, Long) -> Unit = { done, total -> main.post { showProgress(done, total) } }
                val response = if (owner == null) {
                    api.upload(uploadId, pinned, ticket, onProgress)
                } else {
                    api.v2Upload(uploadId, pinned, owner, checkNotNull(slot), ticket, onProgress)
                }
                VoiceCloneModels.upload(parse(response, "upload"))
            } catch (error: Throwable) {
                // The failure is recorded against the upload's own request id, so the journal
                // shows the upload as failed or unknown.
                unknown(requestId, request ?: api.capture(), error)
                throw error
            } finally {
                // The pinned sample is closed on every path.
                pinned.close()
            }
            // The service's echo must name the same upload, be sample_ready, and describe the same
            // sample as the local draft.
            require(sent.id == uploadId && sent.state == "sample_ready" && sent.sample == sample.sample) { "服务收到的样本与本机样本不一致。" }
            journal.update(requestId, sent.state, uploadId, current = { journalCurrent() })
            // Creation gets its own request id and journal record, and expects the revision from
            // the upload receipt.
            val createId = newRequestId()
            val create = JSONObject().put("requestId", createId).put("name", title).put("expectedRevision", sent.revision)
            reserve("create", createId, create, uploadId, null)
            val operation = settle(submit("${base()}/uploads/$uploadId/create", createId, create, "create", "operation") as CloneOperation)
            // Reads the upload and the clone list after the operation; either may be absent.
            val view = VoiceCloneReceiptReads.after(operation, { readUpload(uploadId) }, { VoiceCloneModels.list(call(base(), "GET", null, null)) })
            // The upload record moves on with the upload's new state.
            view.upload?.let { journal.update(requestId, it.state, current = { journalCurrent() }) }
            view.resources?.let { clones = it }
            readLocal()
            operation
        }) { operation ->
            progress.visibility = View.GONE
            // Only a completed creation clears the draft, consent and name and discards the local
            // file; otherwise the draft stays for a later check.
            if (operation.status == "completed") {
                draft = null
                consent.isChecked = false
                name.setText("")
                worker.execute { runCatching { files.discard(sample) } }
                done("音色已创建", "尚未激活。激活为付费步骤，会先显示费用说明。")
            } else {
                done("创建尚未完成", "原编号已记录（${operation.status}），可在下方操作记录中核对。")
            }
        }
    }

    private fun showProgress(done: Long, total: Long) {
        // With the CHINA locale, 1234567 bytes shows as "1,234,567".
        progress.text = String.format(Locale.CHINA, "已上传 %,d / %,d 字节", done, total)
        progress.visibility = View.VISIBLE
    }

    // --- activation, first preview ---

    private fun offer(resource: CloneResource) {
        // The offer is requested against the resource's current revision and must echo that same
        // id and revision.
        task("正在读取激活费用说明", {
            val body = JSONObject().put("expectedRevision", resource.revision)
            val offer = VoiceCloneModels.offer(call("${base()}/${resource.id}/activation-offers", "POST", body, "offer"))
            require(offer.resourceId == resource.id && offer.resourceRevision == resource.revision) { "激活说明与音色版本不一致，请刷新。" }
            offer
        }) { offer ->
            AlertDialog.Builder(this)
                .setTitle("激活「${resource.name}」")
                .setMessage("${offer.text}\n\n${offer.feeNotice}\n\n模型：${offer.model}")
                .setPositiveButton("同意付费并激活") { _, _ -> activate(resource, offer) }
                .setNegativeButton("暂不激活", null)
                .show()
        }
    }

    /**
     * The request echoes the offer id, its resource revision and fee notice version. A
     * non-completed operation returns null so the callback reports it as pending.
     */
    private fun activate(resource: CloneResource, offer: CloneOffer) {
        val owner = account
        val slot = scope
        task("正在激活音色", {
            val requestId = newRequestId()
            val body = JSONObject()
                .put("requestId", requestId)
                .put("offerId", offer.id)
                .put("expectedRevision", offer.resourceRevision)
                .put("feeNoticeVersion", offer.feeNoticeVersion)
            reserve("activate", requestId, body, null, resource.id)
            val operation = settle(submit("${base()}/${resource.id}/activate", requestId, body, "activate", "operation") as CloneOperation)
            // The list and journal are read again whatever the outcome.
            val list = VoiceCloneModels.list(call(base(), "GET", null, null))
            clones = list
            readLocal()
            if (operation.status != "completed") return@task null
            // A completed activation whose resource is missing from the list fails with a message
            // instead of playing anything.
            val active = list.firstOrNull { it.id == resource.id } ?: throw IllegalArgumentException("音色授权或首次合成结果不可用，请重新核对原操作。")
            // Gives the byte length, sha256 and expiry of the first-synthesis audio expected for
            // this operation.
            val audio = VoiceClonePlaybackPolicy.activationAudio(operation, active)
            val bytes = if (owner == null) {
                // v1 passes the expected length and hash; v2 passes the audio object with the
                // owner and scope; either way request is set to the new ticket.
                api.audio(requestId, audio.byteLength, audio.sha256, api.capture().also { request = it })
            } else {
                api.v2Audio(requestId, audio, owner, checkNotNull(slot), api.capture().also { request = it })
            }
            Triple(requestId, bytes, audio.expiresAt)
        }) { result ->
            if (result == null) {
                done("激活尚未完成", "原编号已记录，可在下方操作记录中核对。")
                return@task
            }
            done("音色已激活", "正在播放首次合成试听。")
            playFirst(result.first, result.second, result.third)
        }
    }

    private fun playFirst(requestId: String, bytes: ByteArray, expiresAt: Long) {
        // The grant is keyed by namespace and request id; playback continues only while the
        // identity is current and the grant is still accepted.
        val grant = VoiceClonePreviewGate.shared.grant(namespace, requestId)
        previewTicket = grant
        val preview = VoiceCloneV2Preview(this, gate, { journalCurrent() && VoiceClonePreviewGate.shared.accepts(grant) }, ::showPreview) {
            firstPreview = null
            VoiceClonePreviewGate.shared.cancel(grant)
            render()
        }
        try {
            firstPreview = preview
            preview.play(bytes, expiresAt)
        } catch (error: Throwable) {
            firstPreview = null
            fail(error)
        }
        // Renders after both outcomes so the stop button matches the state.
        render()
    }

    // --- revoke, delete ---

    private fun revoke(resource: CloneResource) = confirm(
        "撤销「${resource.name}」的使用授权？",
        "撤权后此音色不能再用于合成；服务商处的音色不会被删除。",
        "撤销授权",
    ) {
        // Revocation is not polled, unlike delete; its receipt is checked by the policy, then
        // status, capabilities, list and journal are read again.
        task("正在撤销授权", {
            val requestId = newRequestId()
            val body = JSONObject().put("requestId", requestId).put("expectedRevision", resource.revision)
            reserve("revoke", requestId, body, null, resource.id)
            val operation = submit("${base()}/${resource.id}/revoke", requestId, body, "revoke", "operation") as CloneOperation
            VoiceCloneRevocationPolicy.requireReceipt(operation, requestId, resource.id)
            readRemote()
            readLocal()
        }) { done("已撤销授权", "「${resource.name}」不再可用。") }
    }

    private fun delete(resource: CloneResource) = confirm(
        "删除「${resource.name}」？",
        "将删除服务商处的音色和服务保存的样本文件；已生成并交付的音频不会被收回。",
        "删除音色",
    ) {
        // Deletion is polled until it settles before its receipt is checked.
        task("正在删除音色", {
            val requestId = newRequestId()
            val body = JSONObject().put("requestId", requestId).put("expectedRevision", resource.revision)
            reserve("delete", requestId, body, null, resource.id)
            val operation = settle(submit("${base()}/${resource.id}/delete", requestId, body, "delete", "operation") as CloneOperation)
            VoiceCloneDeletionPolicy.requireReceipt(operation, requestId, resource.id)
            readRemote()
            readLocal()
        }) { done("音色已删除", "「${resource.name}」已从服务删除。") }
    }

    // --- journal: query, cancel, forget, recovery ---

    private fun checkOriginal(record: VoiceCloneRecord) = task("正在核对原操作", {
        // Uploads are looked up by request id, since the record may have no upload id yet.
        if (record.kind == "upload") {
            val upload = VoiceCloneModels.upload(call("${base()}/uploads/by-request/${record.requestId}", "GET", null, "upload"))
            require(upload.requestId == record.requestId) { "上传回执与原编号不一致。" }
            journal.update(record.requestId, upload.state, upload.id, current = { journalCurrent() })
        } else {
            query(record.requestId, record.kind)
        }
        readRemote()
        readLocal()
    }) { done("已核对原操作", record.requestId) }

    private fun cancelOriginal(record: VoiceCloneRecord) = confirm(
        "取消原操作？",
        "服务将不再执行编号 ${record.requestId} 的请求；已经完成的结果不会被撤回。",
        "取消原操作",
    ) {
        // The service must confirm the cancelled state before the local record is marked
        // cancelled.
        task("正在取消原操作", {
            val body = JSONObject().put("requestId", record.requestId)
            if (record.kind == "upload") {
                val upload = VoiceCloneModels.upload(call("${base()}/uploads/by-request/${record.requestId}/cancel", "POST", body, "upload"))
                require(upload.requestId == record.requestId && upload.state == "cancelled") { "服务未确认取消。" }
            } else {
                val operation = VoiceCloneModels.operation(call("${base()}/operations/${record.requestId}/cancel", "POST", body, "operation"), account != null)
                require(operation.requestId == record.requestId && operation.status == "cancelled") { "服务未确认取消。" }
            }
            journal.update(record.requestId, "cancelled", current = { journalCurrent() })
            readLocal()
        }) { done("原操作已取消", record.requestId) }
    }

    /**
     * The record is removed only while the identity is current.
     */
    private fun forget(record: VoiceCloneRecord) = task("正在移除本机记录", {
        journal.forget(record.requestId) { journalCurrent() }
        readLocal()
    }) { done("本机记录已移除", record.requestId) }

    /**
     * retryLocalWrite is true only for a not_saved recovery; the result message says nothing is
     * resubmitted.
     */
    private fun inspectJournalRecovery(found: VoiceJournalRecovery, retryLocalWrite: Boolean) = task("正在核对本机记录", {
        val recovered = journal.recover(found.token, retryLocalWrite) { journalCurrent() }
        readLocal()
        recovered
    }) { recovered ->
        done("本机记录已核对", "${recovered.requestId}：${recovered.record?.phase?.let(::phaseLabel) ?: "未保存"}。请核对原操作，不会自动重新提交。")
    }

    // --- cleanup ---

    private fun cleanup() {
        // The current draft id is read on the main thread and kept out of the review.
        val keep = setOfNotNull(draft?.id)
        task("正在检查本机样本", {
            val ticket = gate.begin()
            // Orphaned recording scratch is cleaned under a gate ticket that is always finished.
            try { storage.cleanupOrphans(ticket) } finally { ticket.finish() }
            // Only counts unused files; nothing is deleted until the user confirms the reviewed
            // set below.
            files.reviewUnused(keep)
        }) { review ->
            if (review.count == 0) {
                done("没有需要清理的本机样本", "")
                return@task
            }
            confirm("清理本机样本？", "将删除 ${review.count} 个未使用的本机样本文件，共 ${review.byteCount} 字节。", "清理") {
                task("正在清理本机样本", {
                    val ticket = gate.begin()
                    // Deletes only what the review listed, and only while the identity is current.
                    try { files.clearReviewedUnused(review, ticket) { journalCurrent() } } finally { ticket.finish() }
                }) { released -> done("本机样本已清理", "释放 $released 字节。") }
            }
        }
    }

    private fun retryClose() = task("正在重试关闭本机资源", {
        api.retryCleanup()
        gate.retryCleanup()
        journal.retryClose { journalCurrent() }
        readLocal()
    }) { done("已重试关闭", "") }

    // --- rendering ---

    private fun render() {
        // Returns before bind has run.
        if (!::journal.isInitialized) return
        content.removeAllViews()
        stopRequest.visibility = if (busy) View.VISIBLE else View.GONE
        val read = status
        button(content, "刷新状态") { refresh() }
        button(content, if (account == null) "客户实例音色（所有者）" else "返回本服务音色") { switchMode() }
        // Until a status is read, only the refresh and mode buttons are shown.
        if (read == null) return
        content.addView(label("服务状态", 19f))
        content.addView(label(statusLine(read)))
        read.window?.let { content.addView(label("上传窗口 ${it.id}，有效至 ${time(it.expiresAt)}")) }
        content.addView(label("授权说明", 19f))
        content.addView(label(read.consent.text))
        content.addView(label("授权文本校验值 ${read.consent.textHash.take(16)}…（${read.consent.version}）"))
        content.addView(consent)

        content.addView(label("本机样本", 19f))
        val sample = draft
        content.addView(label(sample?.let { sampleLine(it.sample) } ?: "还没有本机样本。请导入或录制单声道 WAV（16000/24000 Hz，10–300 秒）。"))
        button(content, "从系统文件导入 WAV") { chooseWav() }
        button(content, "录制样本") { record() }
        if (sample != null) {
            if (localPreview == null) button(content, "试听本机样本") { previewDraft() }
            button(content, "移除本机样本") { discardDraft() }
        }
        if (localPreview != null || firstPreview != null) button(content, "停止试听") {
            localPreview?.stop()
            firstPreview?.stop()
        }
        // Upload is offered only with a draft, a configured service and manage rights.
        if (sample != null && read.configured && read.canManage) {
            content.addView(name)
            button(content, "上传并创建音色") { upload() }
        }

        content.addView(label("我的云端音色", 19f))
        if (clones.isEmpty()) content.addView(label("还没有云端音色。"))
        clones.forEach { resource ->
            content.addView(label("${resource.name} · ${stateLabel(resource.state)} · 修订 ${resource.revision}" +
                (resource.lastError?.let { " · $it" } ?: "")))
            // Activation is offered only for clones that are created but not activated.
            if (read.canManage && resource.state == "created_unactivated") button(content, "激活「${resource.name}」（付费）") { offer(resource) }
            if (VoiceCloneRevocationPolicy.eligible(resource, records, revocable)) button(content, "撤权「${resource.name}」") { revoke(resource) }
            if (VoiceCloneDeletionPolicy.eligible(resource, records, deletable)) button(content, "删除「${resource.name}」") { delete(resource) }
        }

        content.addView(label("操作记录", 19f))
        journalIssue?.let { content.addView(label(it)) }
        recovery?.let { found ->
            content.addView(label("本机记录写入中断：${kindLabel(found.kind)} ${found.requestId}（${recoveryLabel(found.state)}）"))
            // Any other recovery state only shows its label and offers no action.
            if (found.state == "saved") button(content, "确认本机记录") { inspectJournalRecovery(found, false) }
            if (found.state == "not_saved") button(content, "重新写入本机记录") { inspectJournalRecovery(found, true) }
        }
        if (records.isEmpty() && recovery == null && journalIssue == null) content.addView(label("没有本机操作记录。"))
        records.forEach { record ->
            content.addView(label("${kindLabel(record.kind)} · ${phaseLabel(record.phase)} · ${record.requestId}"))
            // Records that cannot be forgotten get a check button instead.
            if (!VoiceCloneJournal.canForget(record)) button(content, "核对 ${record.requestId}") { checkOriginal(record) }
            if (VoiceCloneJournal.canCancelOriginal(record)) button(content, "取消 ${record.requestId}") { cancelOriginal(record) }
            if (VoiceCloneJournal.canForget(record)) button(content, "忘记 ${record.requestId}") { forget(record) }
        }

        content.addView(label("本机清理", 19f))
        button(content, "清理未使用的本机样本") { cleanup() }
        // Shown while the api, the gate or the journal still has a close to retry.
        if (api.cleanupPending() || gate.cleanupPending() || journal.closePending()) button(content, "重试关闭本机资源") { retryClose() }
    }

    private fun switchMode() {
        if (busy) return
        // Opens a new screen in the other mode and finishes this one, so each screen stays bound
        // to one identity; ignored while busy.
        startActivity(Intent(this, VoiceCloneActivity::class.java).putExtra(EXTRA_INSTANCE, account == null))
        finish()
    }

    private fun statusLine(read: CloneStatus): String = if (read.configured) {
        "已配置：${read.provider} · ${read.region} · ${read.model}。" + if (read.canManage) "你可以管理云端音色。" else "当前身份只能查看。"
    } else {
        "服务尚未配置云端音色" + (read.reason?.let { "（$it）" } ?: "") + "。"
    }

    private fun sampleLine(sample: VoiceCloneSample) = String.format(
        Locale.CHINA, "本机样本：%d Hz · %.1f 秒 · %,d 字节 · 校验值 %s…",
        sample.sampleRate, sample.durationMs / 1000.0, sample.byteLength, sample.sha256.take(12),
    )

    private fun time(millis: Long) = java.text.SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(java.util.Date(millis))

    /**
     * Unknown states, kinds and phases are shown as the raw string.
     */
    private fun stateLabel(state: String) = when (state) {
        "creating" -> "创建中"
        "created_unactivated" -> "已创建，未激活"
        "activating" -> "激活中"
        "active" -> "可用"
        "create_unknown" -> "创建结果待核对"
        "activation_unknown" -> "激活结果待核对"
        "failed" -> "失败"
        "revoked" -> "已撤权"
        "delete_pending" -> "删除中"
        "deleted" -> "已删除"
        else -> state
    }

    private fun kindLabel(kind: String) = when (kind) {
        "upload" -> "上传"
        "create" -> "创建"
        "activate" -> "激活"
        "revoke" -> "撤权"
        "delete" -> "删除"
        else -> kind
    }

    private fun phaseLabel(phase: String) = when (phase) {
        "prepared" -> "已准备，未发送"
        "submitted" -> "已发送，待核对"
        "awaiting_sample" -> "等待样本"
        "uploading" -> "上传中"
        "sample_ready" -> "样本已就绪"
        "consumed" -> "样本已用于创建"
        "expired" -> "已过期"
        "pending" -> "处理中"
        "completed" -> "已完成"
        "cancelled" -> "已取消"
        "failed" -> "未完成"
        "outcome_unknown" -> "结果未确认"
        "cleanup_pending" -> "等待服务清理"
        else -> phase
    }

    private fun recoveryLabel(state: String) = when (state) {
        "saved" -> "已写入，待确认"
        "not_saved" -> "未写入"
        else -> "与当前记录冲突，请勿重新提交"
    }

    // --- tasks and feedback ---

    /** Runs [work] on the worker and hands its result to [done] on the main thread, unless the identity changed since. */
    private fun <T> task(title: String, work: () -> T, done: (T) -> Unit) {
        // A second task is refused with a message, not queued.
        if (busy) {
            feedback.bind(FeedbackState(FeedbackPhase.ERROR, "请稍候", "上一项操作尚未结束。"))
            return
        }
        busy = true
        request = null
        feedback.bind(FeedbackState(FeedbackPhase.LOADING, title))
        render()
        // Captured on the main thread before the work; the result is dropped if bind has replaced
        // the context since.
        val ticket = contextTicket
        val bound = cloneContext
        worker.execute {
            val result = runCatching(work)
            // A failed step may still have moved the journal, so it is read again.
            if (result.isFailure && ::journal.isInitialized) readLocal()
            main.post {
                // busy is cleared before the identity check, so a dropped result never leaves the
                // screen locked.
                busy = false
                if (isDestroyed || (ticket != null && bound?.accepts(ticket) != true)) return@post
                result.onSuccess {
                    // The feedback is reset before done, so done starts from an empty state.
                    feedback.bind(FeedbackState())
                    done(it)
                }.onFailure { fail(it) }
                render()
            }
        }
    }

    private fun done(title: String, message: String) {
        feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, title, message))
        render()
    }

    private fun fail(error: Throwable) {
        progress.visibility = View.GONE
        feedback.bind(FeedbackState(FeedbackPhase.ERROR, "未能完成", message(error)))
    }

    private fun message(error: Throwable): String {
        val ticket = request
        // 402 gets the payment wording, other HTTP refusals show the status and code, clone errors
        // their own message, and I/O errors the api's description for the last ticket.
        return when {
            error is VoiceCloneHttpException && error.status == 402 ->
                "激活需要付费额度：服务未确认付费，音色未激活，也没有生成首次合成。"
            error is VoiceCloneHttpException ->
                "音色服务拒绝了请求（HTTP ${error.status}${error.code()?.let { " · $it" } ?: ""}）。原编号已记录，可核对后移除。"
            error is VoiceCloneException -> error.message.orEmpty()
            error is IOException && ticket != null -> api.failureMessage(ticket, error)
            else -> error.message ?: "音色操作未完成，请核对连接、文件与存储。"
        }
    }

    private fun confirm(title: String, message: String, action: String, run: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(action) { _, _ -> run() }
            .setNegativeButton("返回", null)
            .show()
    }

    /**
     * At density 2.75, 20 dp becomes 55 px, truncated.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun button(parent: LinearLayout, text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener(View.OnClickListener { action() })
        parent.addView(this)
    }

    /**
     * Holds the activity request codes, the polling limits and a static entry that forwards to
     * send with an explicit ticket.
     */
    companion object {
        /** Work on the current customer instance (v2) instead of the connection (v1). */
        const val EXTRA_INSTANCE = "com.dorvinix.live.extra.CLONE_INSTANCE"
        private const val IMPORT = 41
        private const val RECORD = 42
        /**
         * 20 polls at 500 ms cap a settle at about 10 seconds.
         */
        private const val POLLS = 20
        private const val POLL_MS = 500L

        /** The ticket-taking body of a journal-backed POST: sends the reserved request and records the answer. */
        @JvmStatic
        fun `$r8$lambda$YFGPlpCm8SiwjJhJIIUDL_2VqnQ`(
            activity: VoiceCloneActivity,
            path: String,
            requestId: String,
            body: JSONObject,
            kind: String,
            payloadHash: String,
            key: String,
            ticket: VoiceCloneRequestTicket,
        ): Any = activity.send(path, requestId, body, kind, payloadHash, key, ticket)
    }
}
