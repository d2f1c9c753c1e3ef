/*
 * Runs a modal dialog that records a local voice sample and hands an accepted draft to `ready`.
 * Start takes a ticket from the gate and leases the audio hardware. It then builds a file sink and
 * a capture for the chosen rate and subscribes to the sink's completion future before starting
 * capture. The poll runnable, the button handlers and the completion callback all share the
 * ticket, sink and capture fields. Completion clears these fields. The `leaving` and `delivered`
 * flags decide whether a finished draft is delivered or discarded, and whether dismissal cancels
 * work still in flight.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/**
 * `current` is checked before a recording starts and again when it completes. `closed` runs from
 * the dismiss listener on every dismissal, whether the dialog delivered, failed or was cancelled.
 */
class CloudRecordingDialog(
    private val activity: Activity,
    private val gate: VoiceCloneImportGate,
    private val files: VoiceCloneFiles,
    private val storage: CloudRecordingStorage,
    private val current: () -> Boolean,
    private val ready: (VoiceCloneDraft) -> Unit,
    private val closed: () -> Unit
) {
    /**
     * The completion future may finish on another thread, so its result is re-posted through this
     * handler before any view is touched.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * These views are assigned only in `show()`. `cancel()` checks that the dialog is initialized
     * because it can be called before `show()`.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var start: Button
    private lateinit var stop: Button
    private lateinit var retry: Button
    private lateinit var status: TextView
    /**
     * The ticket, sink and capture are non-null only while a recording attempt is live. The
     * completion callback resets all three to null.
     */
    private var ticket: VoiceCloneImportTicket? = null
    private var sink: CloudRecordingFileWorker? = null
    private var capture: CloudRecordingCapture? = null
    /**
     * Once this is set, a completion that arrives later deletes its draft instead of delivering
     * it.
     */
    private var leaving = false
    /**
     * This is set just before a successful dismissal so the dismiss listener skips cancelling the
     * ticket and capture.
     */
    private var delivered = false

    // Refreshes the status text and button states every 250 ms while the dialog is showing.
    private val poll = object : Runnable {
        override fun run() {
            // The loop ends once the dialog is hidden, because nothing reposts it after this
            // return.
            if (!dialog.isShowing) return
            sink?.let {
                // Taking one snapshot keeps the phase and the frame count consistent within a
                // single refresh.
                val snapshot = it.policy.snapshot()
                // The branches are checked in priority order: pending cleanup, then stop timeout,
                // then stopping, then recording.
                val text = when {
                    gate.cleanupPending() -> "录音已停止，但资源尚未确认关闭。请显式重试清理；暂时不能再录音或导入。"
                    capture?.didStopTimeout() == true -> "录音停止超时，未保存样本；正在等待原录音资源关闭。"
                    capture?.isStopping == true -> "正在停止并关闭录音资源，请稍候。"
                    // Elapsed seconds are the frames written divided by the sample rate. For
                    // example, 48,000 frames at 16,000 Hz displays 3.0.
                    snapshot.phase == "recording" -> String.format(Locale.CHINA, "正在录音 · %.1f 秒\n按实际写入音频计时；10–300秒有效。", snapshot.frames.toDouble() / it.sampleRate)
                    else -> "正在停止并校验本机录音，请稍候。"
                }
                // Assigning only on change stops the polite live region from re-announcing
                // identical text four times a second.
                if (status.text.toString() != text) status.text = text
                retry.isEnabled = gate.cleanupPending()
                stop.isEnabled = snapshot.phase == "recording"
            }
            main.postDelayed(this, 250)
        }
    }

    fun show() {
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(28, 20, 28, 20)
        }
        val rationale = TextView(activity).apply {
            text = "先录在本机。停止后仍需单独授权才会上传；麦克风权限不是云端授权。\n单声道 WAV · 10–300秒。"
            setTextColor(Color.LTGRAY)
            textSize = 16f
        }
        body.addView(rationale)
        val group = RadioGroup(activity)
        val quality24 = RadioButton(activity).apply { text = "24,000 Hz"; id = View.generateViewId() }
        val quality16 = RadioButton(activity).apply { text = "16,000 Hz"; id = View.generateViewId() }
        group.addView(quality24)
        group.addView(quality16)
        group.check(quality24.id)
        body.addView(group)
        status = TextView(activity).apply {
            text = "点击开始后才会打开麦克风。"
            textSize = 16f
            setPadding(0, 20, 0, 20)
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        body.addView(status)
        start = Button(activity).apply {
            text = "开始录音"
            minimumHeight = (48 * resources.displayMetrics.density).toInt()
            setOnClickListener {
                // Clicks are ignored while the host is not current or the gate reports another
                // operation in progress.
                if (!current() || gate.busy()) return@setOnClickListener
                try {
                    val gateTicket = gate.beginRecording()
                    ticket = gateTicket
                    // If the lease fails, the ticket is cancelled and finished so the gate is
                    // released. The error is then rethrown to the outer handler.
                    val hardware = try {
                        CloudLocalAudioLease.acquire(activity) {
                            CloudRecordingInterruption.deliver(gateTicket, ticket) { this@CloudRecordingDialog.cancel("interruption") }
                        }
                    } catch (error: Throwable) {
                        gateTicket.cancel()
                        gateTicket.finish()
                        throw error
                    }
                    // The hardware lease is closed whenever the ticket settles. Any failure from
                    // `close()` is swallowed.
                    gateTicket.onSettled { runCatching { hardware.close() } }
                    // Any selection other than the 16 kHz button records at 24,000 Hz.
                    val rate = if (group.checkedRadioButtonId == quality16.id) 16_000 else 24_000
                    val recordingSink = CloudRecordingFileWorker(gateTicket, storage, rate, draftStore = files)
                    sink = recordingSink
                    val recordingCapture = CloudRecordingCapture(
                        ticket = gateTicket,
                        sink = recordingSink,
                        createSource = { listener -> CloudAudioRecordSource(activity, recordingSink.sampleRate, listener) }
                    )
                    capture = recordingCapture
                    // The controls are locked so the rate cannot change mid-recording. Only Stop
                    // stays usable.
                    start.isEnabled = false
                    group.isEnabled = false
                    quality16.isEnabled = false
                    quality24.isEnabled = false
                    stop.isEnabled = true
                    recordingSink.completion().whenComplete { sample, error ->
                        main.post {
                            val accepted = sample?.draft
                            // For a stale host or a dialog that is leaving, a finished draft is
                            // discarded on a background thread and the shared fields are left
                            // untouched.
                            if (!current() || leaving) {
                                accepted?.let { Thread { runCatching { files.discard(it) } }.start() }
                                return@post
                            }
                            capture = null
                            sink = null
                            ticket = null
                            // Polling stops here so this callback's final status text is not
                            // overwritten.
                            main.removeCallbacks(poll)
                            stop.isEnabled = false
                            retry.isEnabled = false
                            // `delivered` is set before `dismiss()` so the listener treats this as
                            // a success, not a cancellation.
                            if (error == null && accepted != null) {
                                delivered = true
                                dialog.dismiss()
                                ready(accepted)
                            } else {
                                // The sink's own failure takes precedence over the policy's
                                // reason. Unrecognised codes fall through to the generic message.
                                val reason = recordingSink.localFailure ?: recordingSink.policy.snapshot().reason
                                status.text = when (reason) {
                                    "duration_invalid" -> "录音不足10秒，样本未保存。请重新录制。"
                                    "storage_full" -> "本机样本空间已满，请先清理不再需要的候选样本。"
                                    "permission_denied" -> "麦克风权限未开启。"
                                    "cleanup_required" -> "存在未完成录音，请返回后先清理本机未完成录音。"
                                    "unknown_managed_entry" -> "本机录音目录无法安全确认，原文件已保留，未开始录音。"
                                    else -> "本次录音未保存。资源已关闭后，可由你手动重新录制。"
                                }
                                // The rate choices come back, but Start is re-enabled only once
                                // the gate is idle.
                                start.isEnabled = !gate.busy()
                                retry.isEnabled = gate.cleanupPending()
                                quality16.isEnabled = true
                                quality24.isEnabled = true
                            }
                        }
                    }
                    // Capture starts only after the completion handler is attached.
                    recordingCapture.start()
                    // Removing any queued poll before posting keeps exactly one refresh loop
                    // running.
                    main.removeCallbacks(poll)
                    main.post(poll)
                } catch (error: Throwable) {
                    // The fallback text is used when the thrown error has no message. Any capture
                    // or ticket already created is then cancelled.
                    status.text = error.message ?: "录音未能开始。"
                    capture?.cancel("start_failed")
                    ticket?.let { it.cancel(); it.finish() }
                    start.isEnabled = !gate.busy()
                }
            }
        }
        body.addView(start)
        stop = Button(activity).apply {
            text = "停止并校验录音"
            minimumHeight = (48 * resources.displayMetrics.density).toInt()
            isEnabled = false
            setOnClickListener {
                // Stop only requests the capture to stop. The outcome arrives later through the
                // completion future.
                capture?.stop()
                stop.isEnabled = false
                status.text = "正在停止并校验；不足10秒不会保存。"
            }
        }
        body.addView(stop)
        retry = Button(activity).apply {
            text = "重试关闭原录音资源"
            minimumHeight = (48 * resources.displayMetrics.density).toInt()
            isEnabled = false
            setOnClickListener {
                gate.retryCleanup()
                // While a sink is still active, the poll loop owns the button states, so they are
                // updated here only when idle.
                if (sink == null) {
                    retry.isEnabled = gate.cleanupPending()
                    start.isEnabled = !gate.busy()
                }
            }
        }
        body.addView(retry)
        dialog = AlertDialog.Builder(activity)
            .setTitle("录制云端音色样本")
            .setView(ScrollView(activity).apply { addView(body) })
            .setNegativeButton("取消录音", null)
            .create()
        dialog.setOnDismissListener {
            main.removeCallbacks(poll)
            // Any dismissal without a delivered draft marks the dialog as leaving and cancels the
            // capture and ticket.
            if (!delivered) {
                leaving = true
                capture?.cancel("user_cancel")
                ticket?.cancel()
            }
            closed()
        }
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * This entry point is for outside callers, with "background" as the default reason. It cancels
     * in-flight work before dismissing, so the dismiss listener finds little left to cancel.
     */
    fun cancel(reason: String = "background") {
        leaving = true
        capture?.cancel(reason)
        ticket?.cancel()
        if (::dialog.isInitialized) dialog.dismiss()
    }
}
