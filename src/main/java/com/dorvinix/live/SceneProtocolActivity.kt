/*
 * Builds the director desk's whole interface in code (configuration, review, playback controls and
 * continuous playback) and routes every server or journal action through task(). task() runs one
 * job at a time on a single worker thread. Each job gets a fresh SceneProtocolApi and a fresh
 * SceneProtocolFlow and SceneSpeechFlow. The result is posted back to the main thread and applied
 * only if its ticket from life is still current. The result handlers (restored, shown, observed,
 * progressed, spoken, listed) write the desk's fields and views. update() then derives every
 * button's enabled state from those fields, from life.busy() and from SceneContinuousService. The
 * lifecycle callbacks and a preference listener cancel running work, so a result never lands on a
 * desk that has moved on.
 */
package com.dorvinix.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The director desk (导演台). It is opened with no extras by the legacy blocked page, the
 * continuous-playback notification and the floating overlay, so it rebuilds its state from the
 * connection in LocalStore and the scene protocol journal. One task runs at a time through life;
 * every flow it builds is current only while that task's ticket is.
 */
class SceneProtocolActivity : Activity() {
    /**
     * Gates every task: task() takes a ticket from start(), checks current(ticket) before applying
     * a result and releases it with finish(). The lifecycle callbacks call enter, leave and
     * cancel.
     */
    internal val life = SceneProtocolLifecycle()
    /**
     * The client of the task now running. task() sets it and clears it when that task's result is
     * posted, so onPause, onDestroy and the preference listener can cancel the request in flight.
     */
    @Volatile internal var api: SceneProtocolApi? = null

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so submitted work runs in order. task() also refuses a second job while
     * life is busy. The thread is a daemon and the executor is shut down in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "kirin-scene-desk").apply { isDaemon = true } }
    /**
     * Turns a stored or received byte payload into a map: UTF-8 text, then a JSONObject, then
     * BundleJson.map. Malformed JSON throws from the JSONObject constructor. The same function is
     * handed to every flow and journal built below.
     */
    private val decode: (ByteArray) -> Map<String, Any?> = { BundleJson.map(JSONObject(BundleJson.utf8(it))) }
    private lateinit var store: LocalStore
    private lateinit var profile: ConnectionProfile
    private lateinit var prefs: SharedPreferences
    /**
     * Kept in a field so the same instance can be unregistered in onDestroy.
     */
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    private lateinit var screen: SceneProtocolScreen
    /**
     * At most one confirmation is open: confirm() dismisses the previous dialog and onPause
     * dismisses the current one.
     */
    private var dialog: AlertDialog? = null

    // What the desk holds; everything but the review is re-read from the journal on open.
    private var content: SceneProtocolContent? = null
    /**
     * Exists only in memory. confirmCreate compares it by identity, so a newer read or a clear
     * while the dialog is open makes the confirmation do nothing.
     */
    private var review: SceneProtocolReview? = null
    private var record: SceneProtocolRecord? = null
    private var observation: SceneProtocolObservation? = null
    private var playback: SceneProtocolPlayback? = null
    private var speech: SceneSpeechMetadata? = null
    private var original: SceneSpeechOriginal? = null
    private var history: SceneSpeechHistory? = null
    /**
     * Non-null while a segment is playing; play and acknowledge stay disabled until it is null
     * again.
     */
    private var player: SceneSpeechPlayer? = null
    /**
     * The completion reported by the player. acknowledge sends it; the acknowledge result and
     * forget() clear it.
     */
    private var played: SceneSpeechCompletion? = null

    private lateinit var status: TextView
    private lateinit var script: EditText
    private lateinit var scriptLoop: Switch
    private lateinit var savedVoices: Switch
    private lateinit var rewrite: Switch
    private lateinit var rewriteStyle: EditText
    private lateinit var maxAiRequests: EditText
    private lateinit var reply: Switch
    private lateinit var savedReplyPolicy: Switch
    /**
     * Keyed by SceneInteractionConfig.labels; the linked maps keep that label order, and both maps
     * share the same keys.
     */
    private val interactionSwitches = linkedMapOf<String, Switch>()
    private val interactionTemplates = linkedMapOf<String, EditText>()
    private lateinit var idle: Switch
    private lateinit var idleInterval: EditText
    private lateinit var idleText: EditText
    private lateinit var questions: Switch
    private lateinit var questionInterval: EditText
    private lateinit var questionPerHour: EditText
    private lateinit var report: Switch
    private lateinit var reportHourly: Switch
    private lateinit var reportInterval: EditText
    private lateinit var reportTemplate: EditText
    private lateinit var reportZone: EditText
    private lateinit var read: Button

    private lateinit var summary: TextView
    private lateinit var create: Button
    private lateinit var local: TextView
    private lateinit var query: Button
    private lateinit var cancel: Button
    private lateinit var finishCancel: Button
    private lateinit var repair: Button
    private lateinit var access: Button

    private lateinit var observe: Button
    private lateinit var progress: Button
    private lateinit var preflight: Button
    private lateinit var start: Button
    private lateinit var pause: Button
    private lateinit var resume: Button
    private lateinit var queryControl: Button
    private lateinit var cancelControl: Button
    private lateinit var stop: Button
    private lateinit var finishStop: Button
    private lateinit var preflightResult: TextView

    private lateinit var rate: EditText
    private lateinit var generate: Button
    private lateinit var querySpeech: Button
    private lateinit var transcript: Button
    private lateinit var cancelSpeech: Button
    private lateinit var older: Button
    private lateinit var newer: Button
    private lateinit var play: Button
    private lateinit var acknowledge: Button
    private lateinit var speechText: TextView

    private lateinit var question: EditText
    private lateinit var comment: Button
    private lateinit var commentResend: Button
    private lateinit var commentStatus: Button
    private lateinit var commentText: TextView
    private lateinit var interactionType: RadioGroup
    private lateinit var userName: EditText
    private lateinit var giftName: EditText
    private lateinit var giftCount: EditText
    private lateinit var interaction: Button
    private lateinit var interactionResend: Button
    private lateinit var interactionStatus: Button
    private lateinit var interactionText: TextView

    private lateinit var continuousText: TextView
    private lateinit var continuousStart: Button
    private lateinit var continuousStop: Button
    private lateinit var overlayShow: Button
    private lateinit var overlayHide: Button
    private lateinit var pageComments: Button
    // Refreshes the continuous line while the desk is in front; the run goes on in its service.
    private val tick = object : Runnable {
        override fun run() {
            update()
            // Reposts itself every second until onPause removes it.
            main.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        store = LocalStore(this)
        // Read once; a change of endpoint or token finishes the activity instead of reloading the
        // profile.
        profile = store.profile()
        prefs = getSharedPreferences("kirin_private", MODE_PRIVATE)
        // A new endpoint or token ends this desk: nothing it holds belongs to the new connection.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key in setOf("endpoint", "tokenCipher")) runOnUiThread {
                // life is cancelled first so a result already posted by the worker fails its
                // ticket check. Then the request and the player are released.
                life.cancel(); api?.cancel(); player?.close(); player = null
                // forget() drops session data and clear() drops content and review, so nothing
                // from the old connection is shown before finish() closes the desk.
                forget(); clear("服务连接已改变，导演台已关闭。"); finish()
            }
        }
        // Registered before the views exist; this is why clear() checks isInitialized.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        // SceneProtocolScreen supplies the header, configuration, review and controls pages used
        // by the build methods; readContent later switches pages with select(1).
        screen = SceneProtocolScreen(this, root, scroll)
        status = label("正在读取本机记录…")
        screen.header.addView(status)
        buildConfiguration()
        buildReview()
        buildPlayback()
        // Runs after buildPlayback, so the continuous section is added to the controls page below
        // the playback controls.
        buildContinuous()
        setContentView(scroll)
        update()
    }

    override fun onResume() {
        super.onResume()
        // enter() comes before restore(), whose task needs a ticket from life.
        life.enter()
        // Each return to the foreground re-reads the journal and the session, since work under way
        // was dropped when the desk left it.
        restore()
        update()
        // Removing first keeps a single one-second refresh chain even if a tick is still queued.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1_000)
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        // Leaving the foreground invalidates every ticket, so work under way drops its result.
        life.leave()
        api?.cancel()
        player?.close()
        player = null
        dialog?.dismiss()
        super.onPause()
    }

    override fun onDestroy() {
        life.cancel()
        api?.cancel()
        player?.close()
        player = null
        listener?.let(prefs::unregisterOnSharedPreferenceChangeListener)
        // shutdown() accepts no new work. A job already submitted may still post a result, which
        // then meets a cancelled life.
        worker.shutdown()
        super.onDestroy()
    }

    /** Drops the content and its review and shows [message]; the stored record stays. */
    fun clear(message: String) {
        content = null
        review = null
        // clear() can run from the preference listener before the review page exists.
        if (::summary.isInitialized) summary.text = "尚未读取资料。"
        if (::status.isInitialized) status.text = message
    }

    /** Sets every button from what the desk holds and whether a task is running. */
    fun update() {
        // Returns until buildPlayback has created the views that update() touches.
        if (!::interactionText.isInitialized) return
        // While continuous playback runs, its service owns the scene and the one request slot.
        val free = !life.busy() && !SceneContinuousService.busy()
        // Only an unresolved record counts as open; a resolved one allows a new creation.
        val open = record?.takeIf { !it.resolved }
        val created = open?.receipt?.status == "created"
        // Prefers the session carried by the latest playback read, falling back to the standalone
        // observation.
        val session = (playback?.observation ?: observation)?.session
        val state = session?.get("status")
        read.isEnabled = free
        // Creation needs a review of the current content, an account the admission check allows,
        // and no open record.
        create.isEnabled = free && review != null && SceneProtocolCreationAdmission.enabled(content) && open == null
        access.isEnabled = free
        repair.isEnabled = free
        query.isEnabled = free && open != null
        // Cancel stays available until the receipt reads cancelled. From then on only finishCancel
        // can close the record.
        cancel.isEnabled = free && open != null && open.receipt?.status != "cancelled"
        finishCancel.isEnabled = free && open?.receipt?.status == "cancelled"
        observe.isEnabled = free && created
        progress.isEnabled = free && created
        preflight.isEnabled = free && created
        start.isEnabled = free && playback != null && state == "ready"
        pause.isEnabled = free && playback != null && state == "running"
        resume.isEnabled = free && playback != null && state == "paused"
        queryControl.isEnabled = free && open?.control != null
        // Cancelling a run control is offered only while that control has no result yet.
        cancelControl.isEnabled = free && open?.control?.let { it.result == null } == true
        // Stop needs a prior observation because the stop handler sends that observation, not the
        // record.
        stop.isEnabled = free && observation != null && state != "stopped" && created
        finishStop.isEnabled = free && created && state == "stopped"
        // A cue exists only for a supported playback with a cue hash while the session is running.
        // For example, a paused session disables generate, play and acknowledge.
        val cue = playback?.takeIf { it.supported && it.cueHash != null && state == "running" }
        generate.isEnabled = free && cue != null
        querySpeech.isEnabled = free && created && original != null
        transcript.isEnabled = free && created && original != null
        cancelSpeech.isEnabled = free && created && original != null
        older.isEnabled = free && history?.older != null
        newer.isEnabled = free && history?.newer != null
        play.isEnabled = free && cue != null && speech?.status == "ready" && player == null
        acknowledge.isEnabled = free && cue != null && played != null && player == null
        // Comments and interactions are accepted only while the created session is running or
        // paused.
        val live = free && created && state in setOf("running", "paused")
        comment.isEnabled = live
        commentResend.isEnabled = live
        commentStatus.isEnabled = free && created
        interaction.isEnabled = live
        interactionResend.isEnabled = live
        interactionStatus.isEnabled = free && created
        val continuous = SceneContinuousService.busy()
        val overlay = SceneContinuousService.overlayVisible(profile)
        // Continuous playback also requires that no run control is still awaiting its result.
        continuousStart.isEnabled = free && state == "running" &&
            playback?.let { it.supported && (it.record.control == null || it.record.control.result != null) } == true
        // Not gated by free: while the service runs free is false, yet stopping must stay
        // possible.
        continuousStop.isEnabled = continuous
        overlayShow.isEnabled = continuous && !overlay
        overlayHide.isEnabled = overlay
        pageComments.isEnabled = SceneContinuousService.canConnectComments(profile)
        // A null or empty service status falls back to the not-running line.
        continuousText.text = SceneContinuousService.status(profile)?.takeIf { it.isNotEmpty() } ?: "本连接未在连续播报。"
    }

    private fun buildConfiguration() {
        val page = screen.configuration
        page.addView(label("选择本场话术与演练选项，读取资料后到“审核”核对。"))
        // Starts from the script selected elsewhere in the app.
        script = field("话术编号", store.selectedScript)
        page.addView(script)
        scriptLoop = switch(page, "话术循环播放", false)
        savedVoices = switch(page, "使用已保存的主播/副播音色", false)

        val ai = screen.section(page, "改写与回复", "改写、AI 回复和点赞提问共用同一风格与模型请求额度。")
        rewrite = switch(ai, "实时改写话术", false)
        rewriteStyle = field("改写风格", "自然口语，保留已确认事实。", multi = true)
        ai.addView(rewriteStyle)
        maxAiRequests = field("整场最多模型请求次数（1–10000）", "200", number = true)
        ai.addView(maxAiRequests)
        reply = switch(ai, "段落结束后 AI 回复评论", false)
        savedReplyPolicy = switch(ai, "采用已保存的关键词回复规则", false)

        val interactions = screen.section(page, "场控互动", "进场、点赞、关注和礼物在段落结束后播报；模板可用 {user}，礼物另可用 {gift}、{count}。")
        SceneInteractionConfig.labels.forEach { (key, name) ->
            interactionSwitches[key] = switch(interactions, name, false)
            // getValue throws if a label key has no default template, so labels and defaults must
            // list the same keys.
            interactionTemplates[key] = field("$name 模板", SceneInteractionConfig.defaults.getValue(key), multi = true)
                .also { interactions.addView(it) }
        }

        val quiet = screen.section(page, "冷场提示", "一段时间没有新互动时，在当前段落播完后插入提示（120–3600 秒，最多 600 字）。")
        idle = switch(quiet, "开启冷场提示", false)
        idleInterval = field("间隔秒数", "300", number = true)
        quiet.addView(idleInterval)
        idleText = field("提示内容", SceneIdleConfig.defaultText, multi = true)
        quiet.addView(idleText)

        val likes = screen.section(page, "点赞提问", "点赞后由 AI 提问（最短间隔 60–1800 秒，每小时 1–20 次），需开启点赞感谢。")
        questions = switch(likes, "开启点赞提问", false)
        questionInterval = field("最短间隔秒数", "120", number = true)
        likes.addView(questionInterval)
        questionPerHour = field("每小时最多次数", "6", number = true)
        likes.addView(questionPerHour)

        val time = screen.section(page, "报时", "按间隔或整点在段落结束时播报时间；间隔 0 为关闭，其余为 300–86400 秒。")
        reportInterval = field("报时间隔秒数", "0", number = true)
        time.addView(reportInterval)
        report = switch(time, "自定义报时内容", false)
        reportHourly = switch(time, "整点报时（间隔需为 3600）", false)
        reportTemplate = field("报时模板（可用 {hour}、{minute}）", SceneReportConfig.DEFAULT_TEMPLATE)
        // Watches the report template text as it is edited.
        reportTemplate.addTextChangedListener(SceneProtocolReportInputWatcher(this))
        time.addView(reportTemplate)
        // The time zone field starts from the default SceneReportConfig's zone.
        reportZone = field("时区", SceneReportConfig().timeZone)
        time.addView(reportZone)

        // Reads and reviews the content; the review page then shows the summary and offers
        // creation.
        read = button(page, "读取资料并审核", primary = true) { readContent() }
    }

    private fun buildReview() {
        val page = screen.review
        summary = label("尚未读取资料。")
        page.addView(summary)
        page.addView(label(SceneProtocolCreationAdmission.notice))
        create = button(page, "创建演练场次", primary = true) { confirmCreate() }
        local = label("本机记录：读取中…")
        page.addView(local)
        query = button(page, "按原编号查询") {
            // Handlers re-check the field because it may have changed since update() enabled the
            // button.
            val target = record ?: return@button
            task("正在按原编号查询…", { it.flow.query(target) }) { shown(it, "已查询原编号。") }
        }
        cancel = button(page, "取消创建") {
            val target = record ?: return@button
            confirm("取消创建", "向服务提交取消本场创建。已创建的场次不会因此开播或计费。", "确认取消") {
                task("正在取消创建…", { it.flow.cancel(target, true) }) { shown(it, "已提交取消。") }
            }
        }
        finishCancel = button(page, "结束已取消的本机记录") {
            val target = record ?: return@button
            confirm("结束本机记录", "服务确认已取消后，本机记录将结束，之后可以创建新场次。", "确认结束") {
                // The access read after finishing supplies the refreshed local record and quota
                // for restored().
                task("正在核对取消结果…", { it.flow.finishCancelled(target, true); it.flow.access() }) { restored(it, "本机记录已结束。") }
            }
        }
        // Same work as a resume: access status, journal record and, if created, the session.
        access = button(page, "刷新状态") { restore() }
        repair = button(page, "修复本机记录") {
            confirm("修复本机记录", "按未完成的写入恢复本机记录，恢复时会删除暂存内容。", "确认修复") {
                task("正在修复本机记录…", { it.flow.repairLocal(true) }) { restored(it, "本机记录已修复。") }
            }
        }
    }

    private fun buildPlayback() {
        val page = screen.controls
        observe = button(page, "读取本场状态") {
            val target = record ?: return@button
            task("正在读取本场…", { it.flow.observe(target) }) { observed(it) }
        }
        progress = button(page, "读取播报进度") {
            val target = record ?: return@button
            task("正在读取播报进度…", { tools ->
                // The stored speech of the current cue comes with it, so a reopened desk continues
                // where it stopped.
                val next = tools.flow.playback(target)
                // The history is read only when a cue can be spoken. The playback and its history
                // come back as a pair, and the history may be null.
                next to next.takeIf { it.supported && it.cueHash != null }?.let { tools.speech.history(it) }
            }) { (next, stored) ->
                progressed(next, "已读取播报进度。")
                stored?.let(::listed)
            }
        }
        preflight = button(page, "检查语音与 AI 配置") {
            val target = record ?: return@button
            // Preflight returns the refreshed playback together with a result whose description is
            // shown below.
            task("正在检查本场配置…", { it.flow.preflight(target) }) { (next, result) ->
                progressed(next, "检查完成。")
                preflightResult.text = result.description
            }
        }
        preflightResult = label("")
        page.addView(preflightResult)
        // start, pause and resume share control(), which sends the action against the playback
        // shown at click time.
        start = button(page, "开始演练", primary = true) { control("start", "开始演练", "本场将开始演练播报。") }
        pause = button(page, "暂停") { control("pause", "暂停演练", "当前段落播完后暂停。") }
        resume = button(page, "继续") { control("resume", "继续演练", "从暂停处继续演练。") }
        queryControl = button(page, "查询运行操作") {
            val target = record ?: return@button
            task("正在查询运行操作…", { it.flow.queryControl(target) }) { progressed(it, "已查询运行操作。") }
        }
        cancelControl = button(page, "取消运行操作") {
            val target = record ?: return@button
            confirm("取消运行操作", "取消尚未确认的开始、暂停或继续。", "确认取消") {
                task("正在取消运行操作…", { it.flow.cancelControl(target, true) }) { progressed(it, "已取消运行操作。") }
            }
        }
        stop = button(page, "停止本场") {
            // Stop and finishStop act on the last observation, so a session must have been read
            // first.
            val seen = observation ?: return@button
            confirm("停止本场", "停止后本场不能继续播报。", "确认停止") {
                task("正在停止本场…", { it.flow.stop(seen, true) }) { observed(it, "本场已停止。") }
            }
        }
        finishStop = button(page, "结束已停止的本机记录") {
            val seen = observation ?: return@button
            confirm("结束本机记录", "服务确认本场已停止后，本机记录将结束，之后可以创建新场次。", "确认结束") {
                task("正在核对停止结果…", { it.flow.finishStopped(seen, true); it.flow.access() }) { restored(it, "本机记录已结束。") }
            }
        }

        val voice = screen.section(page, "本段语音", "为当前段落单独生成语音，下载播放后确认本段已播完。重新生成可能再次计费。")
        rate = field("语速（75–125，100 为正常）", "100", number = true)
        voice.addView(rate)
        generate = button(voice, "生成本段语音", primary = true) {
            val shownPlayback = playback ?: return@button
            // Text that is not a whole number becomes -1. The rate is read when the button is
            // pressed, not when the dialog is confirmed.
            val hundredths = rate.text.toString().toIntOrNull() ?: -1
            confirm("生成本段语音", "将为当前段落生成语音，可能计费。", "确认生成") {
                task("正在生成本段语音…", { it.speech.generate(shownPlayback, SceneSpeechRate(hundredths), true) }) { spoken(it, "已提交生成。") }
            }
        }
        querySpeech = button(voice, "按原编号查询语音") {
            val target = record ?: return@button
            val speaking = original ?: return@button
            task("正在查询语音…", { it.speech.query(target, speaking) }) { spoken(it, "已查询语音。") }
        }
        transcript = button(voice, "查看播报文本") {
            val target = record ?: return@button
            val speaking = original ?: return@button
            task("正在读取播报文本…", { it.speech.transcript(target, speaking) }) {
                speechText.text = it.display()
                status.text = "已读取播报文本。"
            }
        }
        cancelSpeech = button(voice, "取消本段生成") {
            val target = record ?: return@button
            val speaking = original ?: return@button
            confirm("取消本段生成", "取消尚未完成的本段语音。", "确认取消") {
                task("正在取消本段生成…", { it.speech.cancel(target, speaking, true) }) {
                    // Shows whether the original request was still cancellable.
                    speechText.text = if (it.status == "cancelled") "本段生成已取消。" else "原请求已生成，未取消。"
                    status.text = "已提交取消。"
                }
            }
        }
        // Paging uses the request objects the last history carried; a null request does nothing.
        older = button(voice, "较早的语音记录") { history?.older?.let(::pageHistory) }
        newer = button(voice, "较新的语音记录") { history?.newer?.let(::pageHistory) }
        play = button(voice, "下载并播放本段") { download() }
        acknowledge = button(voice, "确认本段已播完") {
            val shownPlayback = playback ?: return@button
            val done = played ?: return@button
            confirm("确认本段已播完", "确认后本场进入下一段。", "确认") {
                task("正在确认本段进度…", { it.speech.acknowledge(shownPlayback, done.original, true) }) {
                    // Clearing these disables play and acknowledge until the next segment's speech
                    // arrives.
                    played = null
                    speech = null
                    progressed(it, "本段已确认播完。")
                }
            }
        }
        speechText = label("")
        voice.addView(speechText)

        val talk = screen.section(page, "演练评论", "以“演练观众”身份提交一条评论，段落结束后按本场规则处理；不是平台弹幕。")
        question = field("评论内容", "", multi = true)
        talk.addView(question)
        // Non-null text sends a new comment; comment(null, true) resends the last one;
        // comment(null, false) only queries its status.
        comment = button(talk, "发送演练评论") { comment(question.text.toString(), false) }
        commentResend = button(talk, "重发上一条评论") { comment(null, true) }
        commentStatus = button(talk, "查询评论状态") { comment(null, false) }
        commentText = label("")
        talk.addView(commentText)

        val act = screen.section(page, "演练互动", "模拟进场、点赞、关注或礼物，段落结束后按本场规则处理；不是平台事件。")
        interactionType = RadioGroup(this)
        SceneInteractionConfig.labels.forEach { (key, name) ->
            interactionType.addView(RadioButton(this).apply {
                text = name
                tag = key
                id = android.view.View.generateViewId()
                setTextColor(Color.WHITE)
            })
        }
        // The first type is preselected and nothing clears the group, so interact() finds a
        // checked button.
        interactionType.check(interactionType.getChildAt(0).id)
        act.addView(interactionType)
        userName = field("观众昵称", "演练观众")
        act.addView(userName)
        giftName = field("礼物名称（仅礼物）", "")
        act.addView(giftName)
        giftCount = field("礼物数量（仅礼物）", "", number = true)
        act.addView(giftCount)
        interaction = button(act, "发送演练互动") { interact(true, false) }
        interactionResend = button(act, "重发上一次互动") { interact(false, true) }
        interactionStatus = button(act, "查询互动状态") { interact(false, false) }
        interactionText = label("")
        act.addView(interactionText)
    }

    /**
     * Continuous playback runs in SceneContinuousService once the scene runs: it generates, plays
     * and acknowledges one segment after another. The desk starts and stops it and opens its
     * floating overlay and the page comment console.
     */
    private fun buildContinuous() {
        // Added to the controls page, beneath the playback controls built earlier.
        val page = screen.section(screen.controls, "连续播报", "演练进行中时，由通知栏服务逐段自动生成语音、播放并确认，可切换到其他应用；每段生成可能计费。")
        continuousText = label("")
        page.addView(continuousText)
        continuousStart = button(page, "开始连续播报", primary = true) {
            val shownPlayback = playback ?: return@button
            confirm("开始连续播报", "将为本场逐段自动生成语音并播放，每段播完后确认进入下一段；每段生成可能计费。可在通知栏或此处停止。", "确认开始") {
                // The try expression yields the status line: the success text, or a message chosen
                // from the failure.
                status.text = try {
                    SceneContinuousService.start(this, profile, shownPlayback)
                    "已开始连续播报。"
                } catch (error: Exception) {
                    // Two service codes get specific guidance; every other failure goes through
                    // explain().
                    when ((error as? SceneProtocolException)?.code) {
                        "scene_continuous_notification_required" -> "请先允许本应用发送通知：连续播报在通知栏显示，并可随时停止。"
                        "scene_continuous_not_running" -> "本场未在演练中或运行操作待确认，请先读取播报进度。"
                        else -> explain(error)
                    }
                }
                // update() runs right away because starting the service changes busy() and with it
                // every button.
                update()
            }
        }
        continuousStop = button(page, "停止连续播报") {
            // Only requests the stop; the status line refreshes on the next tick.
            SceneContinuousService.stopCurrent()
            status.text = "已请求停止连续播报。"
        }
        overlayShow = button(page, "显示播报浮窗") {
            status.text = when {
                // Without overlay permission, the system settings page for this package is opened.
                // runCatching covers devices where that intent cannot be started.
                !Settings.canDrawOverlays(this) -> {
                    runCatching { startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) }
                    "请允许本应用显示在其他应用上层，返回后再显示浮窗。"
                }
                SceneContinuousService.showOverlay(profile) -> "播报浮窗已显示。"
                else -> "浮窗未能显示：连续播报未在进行，或屏幕未解锁。"
            }
            update()
        }
        overlayHide = button(page, "收起播报浮窗") {
            SceneContinuousService.hideOverlay(profile)
            status.text = "播报浮窗已收起。"
        }
        pageComments = button(page, "连接抖音页面评论") {
            // The console's failure message, if any, is shown as is.
            status.text = runCatching { SceneContinuousService.openCommentConsole(this, profile) }
                .fold({ "已打开达人工作台，请本人登录后开始采集。" }, { it.message ?: "未能打开达人工作台。" })
        }
    }

    /** Reads the access status and the journal's record, then the session if one was created. */
    private fun restore() {
        // A blank token means there is no connection to query, so no task starts.
        if (profile.token.isBlank()) {
            status.text = "尚未填写服务连接，请先在首页保存服务地址与令牌。"
            local.text = "本机记录：未读取。"
            return
        }
        task("正在读取本机记录…", { tools ->
            val access = tools.flow.access()
            // The session is observed only for a record whose creation receipt is created and
            // which is not resolved.
            val held = access.local.record?.takeIf { it.receipt?.status == "created" && !it.resolved }
            // Returns the access and the optional observation as a pair.
            access to held?.let(tools.flow::observe)
        }) { (access, seen) ->
            restored(access, "已读取本机记录。")
            seen?.let { observed(it) }
        }
    }

    private fun readContent() {
        // options() reads every view now. A config constructor that rejects a value throws here,
        // and explain() shows its message.
        val request = try {
            options()
        } catch (error: Exception) {
            status.text = explain(error)
            return
        }
        // Dropping the old review first keeps create disabled while the new content loads.
        clear("正在读取资料…")
        task("正在读取资料并审核…", { tools ->
            val loaded = request(tools.flow)
            // The review is made from the content just loaded, so content and review always come
            // from the same read.
            loaded to tools.flow.review(loaded)
        }) { (loaded, reviewed) ->
            content = loaded
            review = reviewed
            summary.text = describe(loaded)
            status.text = if (SceneProtocolCreationAdmission.enabled(loaded)) "资料已审核，请核对后创建演练场次。" else "资料已读取；当前账号不能创建演练场次。"
            // Switches to page 1 of SceneProtocolScreen, the review page.
            screen.select(1)
        }
    }

    /** Collects the chosen options on the main thread; the flow validates them before any request. */
    private fun options(): (SceneProtocolFlow) -> SceneProtocolContent {
        // Views are read on the main thread here because the returned lambda runs on the worker.
        val scriptId = script.text.toString().trim()
        val loop = scriptLoop.isChecked
        val voices = savedVoices.isChecked
        // number() maps blank or non-numeric input to -1 and leaves range checks to the configs
        // and the flow.
        val interval = number(reportInterval)
        val rewriting = rewrite.isChecked
        val style = rewriteStyle.text.toString()
        val limit = number(maxAiRequests)
        val replying = reply.isChecked
        val policy = savedReplyPolicy.isChecked
        val enabled = interactionSwitches.filterValues { it.isChecked }.keys
        // No enabled interaction gives null. Otherwise every template is passed along, including
        // those of disabled types.
        val interactions = if (enabled.isEmpty()) null else SceneInteractionConfig(
            enabled.toSet(), interactionTemplates.mapValues { it.value.text.toString() })
        val quiet = if (idle.isChecked) SceneIdleConfig(number(idleInterval), idleText.text.toString()) else null
        val likes = if (questions.isChecked) SceneQuestionConfig(number(questionInterval), number(questionPerHour)) else null
        // The interval is sent on its own even when custom reporting is off; this config adds only
        // mode, template and zone.
        val time = if (report.isChecked) SceneReportConfig(interval, if (reportHourly.isChecked) "hourly" else "interval",
            reportTemplate.text.toString(), reportZone.text.toString().trim()) else null
        // The flow applies the options on the worker, where the content is fetched.
        return { flow ->
            flow.content(scriptId, voices, loop, interval, rewriting, style, limit, replying, policy,
                interactions, quiet, likes, time)
        }
    }

    private fun describe(loaded: SceneProtocolContent): String = buildString {
        appendLine("话术：${loaded.script["title"]}（版本 ${loaded.script["revision"]}）")
        appendLine(loaded.script["content"].toString())
        appendLine()
        appendLine(loaded.product?.let { "商品：${it["name"]}（版本 ${it["revision"]}）\n${it["facts"]}" } ?: "商品：未关联")
        appendLine(loaded.voiceAssignment?.let { "音色：已保存配置版本 ${it["revision"]}" } ?: "音色：本场未采用已保存配置")
        appendLine(SceneProtocolContentModels.policyDescription(loaded.replyPolicy))
        appendLine("话术循环：${if (loaded.scriptLoop) "开启" else "关闭"}")
        appendLine(SceneProtocolContentModels.reportDescription(loaded.reportIntervalSeconds, loaded.reportConfig))
        if (loaded.rewriteEnabled) appendLine("实时改写：${loaded.rewriteStyle}")
        if (loaded.replyEnabled) appendLine("AI 回复：段落结束后回复评论")
        // The request limit is listed only when rewriting, replying or questions would spend it.
        if (loaded.rewriteEnabled || loaded.replyEnabled || loaded.questionConfig != null) appendLine("整场最多模型请求：${loaded.maxAiRequests} 次")
        loaded.interactionConfig?.let { appendLine(it.description) }
        loaded.idleConfig?.let { appendLine(it.description) }
        loaded.questionConfig?.let { appendLine(it.description) }
    }.trim()

    private fun confirmCreate() {
        val reviewed = review ?: return
        val loaded = content ?: return
        confirm("创建演练场次", describe(loaded) + "\n\n" + SceneProtocolCreationAdmission.notice, "确认创建") {
            // A newer read or a clear since the dialog opened replaced or dropped the review, so a
            // stale confirmation does nothing.
            if (review !== reviewed) return@confirm
            task("正在创建演练场次…", { tools ->
                // A send that failed leaves its original in the journal; it is read back so it can
                // be queried or cancelled by that id. The status read after it shows the new quota.
                val made = runCatching { tools.flow.create(reviewed) }
                val access = runCatching { tools.flow.access() }.getOrNull()
                // Example: if create throws and access returns a journal record, the result is
                // that record plus the error. If access also failed or has no record, the create
                // error is rethrown and the task shows it.
                Triple(made.getOrElse { error -> access?.local?.record ?: throw error }, made.exceptionOrNull(), access)
            }) { (created, error, access) ->
                review = null
                // The access result refreshes quota and record; the empty message is then replaced
                // by shown().
                access?.let { restored(it, "") }
                shown(created, when {
                    error != null -> explain(error) + "\n创建结果待确认，请按原编号查询或取消创建。"
                    created.receipt?.status == "created" -> "演练场次已创建，可在“播报”开始演练。"
                    else -> "创建结果待确认，请按原编号查询。"
                })
            }
        }
    }

    private fun control(action: String, title: String, message: String) {
        // The playback is captured at click time and sent as is, even if a later read replaces the
        // field before confirmation.
        val shownPlayback = playback ?: return
        confirm(title, message, "确认") {
            task("正在提交：$title…", { it.flow.control(shownPlayback, action, true) }) { progressed(it, "已提交：$title。") }
        }
    }

    private fun pageHistory(request: SceneSpeechPageRequest) {
        val shownPlayback = playback ?: return
        // The current original is passed so the page can mark the request already in use.
        task("正在读取语音记录…", { it.speech.history(shownPlayback, request, original) }) { listed(it) }
    }

    /** Downloads the ready segment and plays it once; its completion is what acknowledge sends. */
    private fun download() {
        val shownPlayback = playback ?: return
        val ready = speech ?: return
        task("正在下载本段语音…", { it.speech.download(shownPlayback, ready) }) { playable ->
            lateinit var active: SceneSpeechPlayer
            active = SceneSpeechPlayer(this, playable, profile, { player === active && !isFinishing },
                { speechText.text = it },
                { done ->
                    player = null
                    // Stores the completion that acknowledge sends.
                    played = done
                    speechText.text = "本段已播完，请确认本段进度。"
                    update()
                },
                {
                    player = null
                    // A failed playback is not retried; the user has to re-check and download
                    // again.
                    speechText.text = "本段未播完，请重新核对语音与本场进度；不会自动重播。"
                    update()
                })
            // Set before start() so the first callback already sees this player as current.
            player = active
            status.text = "已下载本段语音。"
            active.start()
        }
    }

    private fun comment(text: String?, resend: Boolean) {
        val target = record ?: return
        task("正在处理演练评论…", { tools ->
            SceneCommentFlow(tools.api, tools.flow, SceneCommentJournal(File(filesDir, "scene-comment-journal"), decode),
                decode, tools.current).perform(target, question = text, resend = resend)
        }) { (next, result) ->
            playback = next
            commentText.text = result.display
            status.text = "已处理演练评论。"
            // The input is cleared only after a new comment was sent, not after a resend or a
            // status query.
            if (text != null) question.setText("")
            show(next)
        }
    }

    private fun interact(fresh: Boolean, resend: Boolean) {
        val target = record ?: return
        val input = if (fresh) {
            // The tag holds the interaction key, and the group always has a checked button.
            val type = interactionType.findViewById<RadioButton>(interactionType.checkedRadioButtonId)!!.tag as String
            val gift = type == "gift"
            SceneInteractionInput(type, userName.text.toString().trim(),
                if (gift) giftName.text.toString().trim() else null,
                if (gift) giftCount.text.toString().toIntOrNull() ?: 0 else null)
        } else null
        task("正在处理演练互动…", { tools ->
            SceneInteractionFlow(tools.api, tools.flow, SceneInteractionJournal(File(filesDir, "scene-interaction-journal"), decode),
                decode, tools.current).perform(target, input, resend)
        }) { (next, result) ->
            playback = next
            interactionText.text = result.display
            status.text = "已处理演练互动。"
            show(next)
        }
    }

    private fun restored(value: SceneProtocolAccess, message: String) {
        // The quota line shows the used count against a fixed 200 and marks it full when the
        // status is not available.
        local.text = "本场额度：已用 ${value.status.receiptCount} / 200${if (value.status.available) "" else "（已满）"}"
        val held = value.local.record
        // Compared with equals: a different record drops everything read for the earlier one.
        if (held != record) forget()
        record = held
        status.text = message
        describeRecord()
        // Appended after describeRecord, which rewrites the local text.
        if (value.local.foreignPending) local.append("\n本机还有其他连接未完成的记录。")
    }

    private fun shown(value: SceneProtocolRecord, message: String) {
        // Only a different request id drops the session data, so a refreshed copy of the same
        // record keeps it.
        if (value.requestId != record?.requestId) forget()
        record = value
        status.text = message
        describeRecord()
    }

    private fun observed(value: SceneProtocolObservation, message: String = "已读取本场状态。") {
        // A playback read before a changed session no longer describes it.
        if (playback?.observation?.session != value.session) playback = null
        observation = value
        shown(value.record, message)
        show(value.session)
    }

    private fun progressed(value: SceneProtocolPlayback, message: String) {
        playback = value
        observation = value.observation
        shown(value.record, message)
        show(value)
    }

    private fun spoken(value: SceneSpeechMetadata, message: String) {
        speech = value
        original = value.original
        status.text = message
        speechText.text = "本段语音原编号 ${value.original.requestId}\n状态：${speechStatus(value.status)}"
    }

    private fun listed(value: SceneSpeechHistory) {
        history = value
        // The current entry wins over the selected one.
        val chosen = value.current ?: value.selected
        // Speech is replaced only when the entry carries metadata.
        chosen?.let { entry -> original = entry.original; entry.metadata?.let { speech = it } }
        speechText.text = if (value.entries.isEmpty()) "本段尚无语音记录。" else value.entries.joinToString("\n") {
            "${it.original.requestId} · ${if (it.cancelled) "已取消" else speechStatus(it.metadata?.status)}"
        }
    }

    private fun show(value: SceneProtocolPlayback) {
        show(value.observation.session)
        // Runs after show(session) so the unsupported reason replaces the cue text.
        if (!value.supported) screen.playbackCue.text = "本场暂不支持在此播报：${value.reason}"
    }

    private fun show(session: Map<String, Any?>) {
        val state = session["status"]
        screen.playbackTitle.text = when (state) {
            "ready" -> "本场已就绪"
            "running" -> "演练进行中"
            "paused" -> "演练已暂停"
            "stopped" -> "本场已停止"
            else -> "本场状态未知"
        }
        // A missing or non-map cue falls back to a stopped or idle line.
        val cue = session["currentCue"] as? Map<*, *>
        screen.playbackCue.text = cue?.get("text")?.toString() ?: if (state == "stopped") "本场已停止，不再播报。" else "当前没有待播段落。"
    }

    private fun describeRecord() {
        val held = record
        val line = when {
            held == null -> "本机记录：无，可以创建新的演练场次。"
            held.resolved -> "本机记录：已结束。"
            held.receipt == null -> "本机记录：原编号 ${held.requestId}，创建结果待确认，请按原编号查询。"
            held.receipt.status == "cancelled" -> "本机记录：原编号 ${held.requestId}，已取消，请结束本机记录。"
            else -> "本机记录：原编号 ${held.requestId}，已创建场次 ${held.receipt.sessionId}。"
        }
        val control = held?.control?.let {
            "\n运行操作：${it.action} · ${it.result?.status ?: "待确认"}"
        }.orEmpty()
        // Keeps the quota line that restored() wrote, so shown() rewrites only the record part.
        val prefix = local.text.toString().lineSequence().firstOrNull { it.startsWith("本场额度") }
        local.text = listOfNotNull(prefix, line + control).joinToString("\n")
    }

    /** Forgets what belongs to an earlier record. */
    private fun forget() {
        // The record, content, review and player are kept; callers handle those.
        observation = null
        playback = null
        speech = null
        original = null
        history = null
        played = null
    }

    /**
     * What one job receives: the task's client, flows built on it and the ticket check.
     */
    private class Tools(
        val api: SceneProtocolApi,
        val flow: SceneProtocolFlow,
        val speech: SceneSpeechFlow,
        val current: () -> Boolean,
    )

    /**
     * Runs [work] on the worker under a fresh ticket. Its result is applied only while the ticket
     * is still current; a failure shows its reason and is never retried.
     */
    private fun <T> task(title: String, work: (Tools) -> T, done: (T) -> Unit) {
        /**
         * Busy returns silently; the buttons are already disabled then.
         */
        if (life.busy()) return
        if (SceneContinuousService.busy()) {
            status.text = "连续播报进行中；停止连续播报后再操作本场。"
            return
        }
        /**
         * life.start() may refuse with a SceneProtocolException, which is shown without starting.
         */
        val ticket = try {
            life.start()
        } catch (error: SceneProtocolException) {
            status.text = explain(error)
            return
        }
        /**
         * Handed to the flows so they can stop once the ticket is no longer current.
         */
        val current = { life.current(ticket) }
        val client = try {
            // A new client per task. If the profile is rejected, the ticket is released right
            // away.
            SceneProtocolApi(profile.endpoint, profile.token, BuildConfig.DEBUG)
        } catch (error: Exception) {
            life.finish(ticket)
            status.text = explain(error)
            return
        }
        /**
         * Stored so onPause, onDestroy and the preference listener can cancel this request.
         */
        api = client
        status.text = title
        update()
        worker.execute {
            // runCatching also catches failures while building the flows and journals, not only
            // the work itself.
            val result = runCatching {
                val flow = SceneProtocolFlow(client, profile.namespace, BuildConfig.DEBUG, { binding ->
                    SceneProtocolJournal(File(filesDir, "scene-protocol-journal"), File(filesDir, "scene-creation-journal"), binding)
                }, decode, current)
                val speech = SceneSpeechFlow(client, flow, SceneSpeechJournal(SceneSpeechSqlite.get(this)), decode, current)
                work(Tools(client, flow, speech, current))
            }
            main.post {
                // Validity is read before finish() releases the ticket.
                val valid = life.current(ticket)
                life.finish(ticket)
                // Cleared only if no newer task has replaced the client.
                if (api === client) api = null
                // A stale result is dropped and never retried; the user sees that it was not
                // applied.
                if (valid) result.fold(done) { status.text = explain(it) } else status.text = "操作已中止，结果未采用。"
                update()
            }
        }
    }

    private fun confirm(title: String, message: String, positive: String, action: () -> Unit) {
        dialog?.dismiss()
        // The negative button only closes the dialog; the action runs only on the positive one.
        dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message)
            .setNegativeButton("返回", null)
            .setPositiveButton(positive) { _, _ -> action() }
            .show()
    }

    /**
     * Maps known protocol codes, HTTP failures and argument errors to messages; anything else
     * counts as an unknown outcome.
     */
    private fun explain(error: Throwable): String {
        val reason = when (error) {
            is SceneProtocolException -> when (error.code) {
                "scene_protocol_cancelled" -> "操作已中止。"
                "scene_protocol_busy", "scene_protocol_transport_busy" -> "已有操作进行中，请稍后。"
                "scene_protocol_identity_changed" -> "当前连接或授权已变化，请重新核对账号与场次。"
                "scene_protocol_authority_required", "scene_protocol_role_required" -> "当前账号没有创建或操作演练场次的权限。"
                "scene_protocol_full" -> "本场次额度已满。"
                "scene_protocol_pending" -> "本机还有未结束的场次记录，请先查询或结束。"
                "scene_protocol_write_unconfirmed" -> "本机记录写入未完成，请先修复本机记录。"
                "scene_protocol_content_changed" -> "资料在审核期间发生变化，请重新读取。"
                "scene_protocol_control_changed", "scene_protocol_cue_changed", "scene_speech_cue_changed" -> "本场进度已变化，请重新读取播报进度。"
                "scene_protocol_control_pending" -> "上一次运行操作尚未确认，请先查询运行操作。"
                "scene_protocol_transport_unknown" -> "连接服务失败，结果未知；请按原编号查询。"
                else -> "未完成（${error.code}）。"
            }
            is SceneProtocolHttpIssue -> "服务返回 ${error.status}，未完成。"
            is IllegalArgumentException -> error.message ?: "输入无效。"
            else -> "未完成，结果未知。"
        }
        // Every message ends by saying nothing retries automatically, matching task(), which never
        // repeats work.
        return "$reason 不会自动重试。"
    }

    private fun speechStatus(value: String?) = when (value) {
        "generating" -> "生成中"
        "ready" -> "可播放"
        "expired" -> "已过期"
        "unknown" -> "结果未知"
        // Null means there is no metadata yet and is shown as pending.
        null -> "待确认"
        else -> value
    }

    /**
     * -1 stands for blank or non-numeric input.
     */
    private fun number(view: EditText) = view.text.toString().trim().toIntOrNull() ?: -1

    /**
     * Converts dp to pixels with the display density, truncating toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTextColor(Color.rgb(235, 220, 190))
        setPadding(0, dp(6), 0, dp(6))
        setTextIsSelectable(true)
    }

    /**
     * The number flag wins over multi, so a field cannot be both.
     */
    private fun field(hint: String, text: String, number: Boolean = false, multi: Boolean = false) = EditText(this).apply {
        this.hint = hint
        setText(text)
        setTextColor(Color.WHITE)
        setHintTextColor(Color.LTGRAY)
        textSize = 15f
        minHeight = dp(48)
        inputType = when {
            number -> InputType.TYPE_CLASS_NUMBER
            multi -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    private fun switch(parent: LinearLayout, text: String, checked: Boolean) = Switch(this).apply {
        this.text = text
        isChecked = checked
        setTextColor(Color.WHITE)
        minHeight = dp(48)
        parent.addView(this)
    }

    /**
     * Adds the button to its parent before SceneProtocolScreen applies the primary or plain style.
     */
    private fun button(parent: LinearLayout, text: String, primary: Boolean = false, action: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { action() }
        parent.addView(this)
        screen.style(this, primary)
    }
}
