package com.dorvinix.live

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.Executors

/**
 * 导出并管理本机跟踪：把多音色本机记录中的一条导出为文件并读回核对，经两项确认后只移除本机跟踪。
 * The snapshot is taken once on open; removal needs that snapshot and bytes read back from the
 * exported file, and AudioBundleJournal.removeArchived applies the rules.
 */
class BundleArchiveActivity : Activity() {
    private lateinit var journal: AudioBundleJournal
    private lateinit var body: LinearLayout
    private lateinit var feedback: AsyncFeedbackView
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var requestId = ""
    private var snapshot: BundleArchiveSnapshot? = null
    /** Bytes read back from the exported file, paired with [snapshot]. */
    private var readBack: ByteArray? = null
    private var ticket: BundleArchiveFileGate.Ticket? = null
    private var busy = false
    private var confirmedLocalOnly = false
    private var confirmedRisk = false
    private val gold = Color.rgb(213, 183, 120)
    private val ivory = Color.rgb(243, 239, 229)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val profile = LocalStore(this).profile()
        requestId = intent.getStringExtra("requestId").orEmpty()
        journal = AudioBundleJournal(File(filesDir, "audio-bundle-journal"), profile.namespace)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(12))
            setBackgroundColor(Color.rgb(20, 22, 25))
            addView(label("麒麟AI直播 · 本机跟踪导出", 22f))
        }
        feedback = AsyncFeedbackView(this).also { root.addView(it) }
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(ScrollView(this).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        load()
    }

    override fun onPause() {
        // Cancelling only makes the running file operation stop at its next check.
        ticket?.cancel()
        super.onPause()
    }

    override fun onDestroy() {
        ticket?.cancel()
        worker.shutdown()
        super.onDestroy()
    }

    /** Takes the snapshot; the journal refuses while the original request is still doing I/O. */
    private fun load() {
        runCatching { journal.archiveSnapshot(requestId) }
            .onSuccess { snapshot = it; readBack = null; feedback.bind(FeedbackState()) }
            .onFailure { feedback.bind(FeedbackState(FeedbackPhase.ERROR, "未能读取原记录", safe(it)), ::load) }
        render()
    }

    private fun safe(error: Throwable): String = when (error) {
        is NoSuchElementException -> "本机没有这条跟踪记录，可能已经移除。"
        is IllegalStateException, is IllegalArgumentException -> error.message ?: "请核对原记录后再继续。"
        else -> "本机文件操作未完成，原记录已保留。"
    }

    private fun fail(error: Throwable) {
        feedback.bind(FeedbackState(FeedbackPhase.ERROR, "请核对原记录", safe(error)))
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(if (size >= 18f) gold else ivory)
        setLineSpacing(dp(4).toFloat(), 1f); setPadding(0, dp(8), 0, dp(4))
    }
    private fun button(text: String, enabled: Boolean, action: () -> Unit) = Button(this).apply {
        this.text = text; isAllCaps = false; minimumHeight = dp(48)
        setTextColor(gold); background = NativeControlBackground.create(this@BundleArchiveActivity, 0)
        isEnabled = enabled && !busy
        setOnClickListener { action() }
    }.also { body.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    private fun confirmation(text: String, checked: Boolean, changed: (Boolean) -> Unit) = CheckBox(this).apply {
        this.text = text; isChecked = checked; setTextColor(ivory); minimumHeight = dp(48)
        setOnCheckedChangeListener { _, value -> changed(value) }
    }.also { body.addView(it) }

    private fun render() {
        body.removeAllViews()
        body.addView(label("只导出和移除本机跟踪记录，不取消远端操作，也不证明费用免除或任务未发送。"))
        val current = snapshot
        if (current != null) {
            val record = current.record
            body.addView(label(
                "${record.kind} · ${record.phase}\n原编号 ${record.requestId}\n目标 ${record.targetId}\n" +
                    "建立于 ${DateFormat.getDateTimeInstance().format(Date(record.createdAt))}" +
                    (if (record.mayHaveCharges) "\n可能已有费用；未知项 ${record.unknownCells}" else "") +
                    "\n导出内容 SHA-256 ${current.sha256}"
            ))
            val unresolved = BundleArchivePolicy.unresolvedBind(record)
            if (unresolved) {
                body.addView(label("原绑定仍未核清，不能移除本机跟踪。请先在多音色准备页读取原任务，或在旧记录批次关闭后核对当前场次。"))
            }
            button("导出到文件并读回核对", true) { choose(Intent.ACTION_CREATE_DOCUMENT, EXPORT) }
            button("读取已导出的文件核对", true) { choose(Intent.ACTION_OPEN_DOCUMENT, READ) }
            val bytes = readBack
            if (bytes != null) {
                body.addView(label(
                    if (current.verifies(bytes)) "已读回核对，与导出内容一致。" else "读回内容与导出内容不一致，不能移除。"
                ))
            }
            if (bytes != null && current.verifies(bytes) && !unresolved) {
                confirmation("仅移除本机跟踪，不取消远端操作", confirmedLocalOnly) { confirmedLocalOnly = it }
                if (BundleArchivePolicy.unknown(record)) {
                    confirmation("结果或费用仍未知，确认风险", confirmedRisk) { confirmedRisk = it }
                }
                button("移除本机跟踪记录", true) { remove() }
            }
        }
        if (BundleArchiveFileGate.shared.cleanupPending()) {
            button("重试关闭原文件", true) { retryCleanup() }
        }
        button("返回", true) { finish() }
    }

    private fun choose(action: String, requestCode: Int) {
        if (busy || snapshot == null) return
        startActivityForResult(Intent(action).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/json"
            if (action == Intent.ACTION_CREATE_DOCUMENT) putExtra(Intent.EXTRA_TITLE, "kirin-bundle-tracking-$requestId.json")
        }, requestCode)
    }

    @Deprecated("Uses the platform Activity result API without an AndroidX dependency")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != EXPORT && requestCode != READ) return
        val selected = data?.data
        if (resultCode != RESULT_OK || selected == null) {
            feedback.bind(FeedbackState(FeedbackPhase.EMPTY, "文件选择已取消"))
            return
        }
        transfer(selected, requestCode == EXPORT)
    }

    /** Writes the snapshot to [uri] and reads it back, or only reads back, under one gate ticket. */
    private fun transfer(uri: Uri, write: Boolean) {
        val current = snapshot ?: return
        if (busy) return
        val acquired = runCatching { BundleArchiveFileGate.shared.acquire() }
            .getOrElse { fail(it); render(); return }
        ticket = acquired
        busy = true
        feedback.bind(FeedbackState(FeedbackPhase.LOADING, if (write) "正在导出并读回" else "正在读回核对"))
        render()
        worker.execute {
            val result = runCatching {
                val io = BundleArchiveIO()
                val openRead = { contentResolver.openInputStream(uri) ?: error("所选文件暂时无法读取。") }
                if (write) {
                    io.exportAndRead(acquired, current.bytes(),
                        { contentResolver.openOutputStream(uri, "wt") ?: error("所选文件暂时无法写入。") }, openRead)
                } else {
                    io.readBack(acquired, openRead)
                }
            }
            main.post {
                if (ticket === acquired) ticket = null
                busy = false
                if (isDestroyed) return@post
                result.onSuccess { bytes ->
                    if (snapshot === current) readBack = bytes
                    feedback.bind(
                        if (current.verifies(bytes)) FeedbackState(FeedbackPhase.SUCCESS, "导出文件已读回核对", "文件请自行保存；移除前须确认。")
                        else FeedbackState(FeedbackPhase.ERROR, "读回内容不一致", "原记录已保留，请重新导出。")
                    )
                }.onFailure { fail(it) }
                render()
            }
        }
    }

    private fun remove() {
        val current = snapshot ?: return
        val bytes = readBack ?: return
        runCatching { journal.removeArchived(current, bytes, confirmedLocalOnly, confirmedRisk) }
            .onSuccess {
                snapshot = null; readBack = null
                feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "本机跟踪已移除", "远端操作未因此取消；导出文件请自行保留。"))
            }
            .onFailure { fail(it) }
        render()
    }

    private fun retryCleanup() {
        if (busy) return
        busy = true
        render()
        worker.execute {
            val result = runCatching { BundleArchiveFileGate.shared.retryCleanup() }
            main.post {
                busy = false
                if (isDestroyed) return@post
                result.onSuccess { feedback.bind(FeedbackState(FeedbackPhase.SUCCESS, "原文件已关闭")) }.onFailure { fail(it) }
                render()
            }
        }
    }

    companion object {
        private const val EXPORT = 611
        private const val READ = 612
    }
}
