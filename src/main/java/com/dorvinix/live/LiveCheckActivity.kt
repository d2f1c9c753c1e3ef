package com.dorvinix.live

import android.app.Activity
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The live check (开播联调): a manual probe of the instance's products, one reviewed reply and its
 * speech through LiveCheckApi, played on this device only from LiveCheckAudioFiles.
 */
class LiveCheckActivity : Activity() {
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val policy = LiveCheckPolicy()
    private lateinit var store: LocalStore
    private lateinit var capture: ConnectionIdentityBarrier.Capture<ConnectionProfile>
    private var lease: UUID? = null
    private var entered = false
    private var generation = UUID.randomUUID()
    private var busy = false
    @Volatile private var transport: LiveCheckTransport? = null
    private var setup: LiveCheckSetup? = null
    private var product: JSONObject? = null
    private var files: LiveCheckAudioFiles? = null
    private var player: MediaPlayer? = null
    private var playing: File? = null

    private lateinit var status: TextView
    private lateinit var products: LinearLayout
    private lateinit var facts: TextView
    private lateinit var question: EditText
    private lateinit var style: EditText
    private lateinit var forbidden: EditText
    private lateinit var rules: CheckBox
    private lateinit var reply: TextView
    private lateinit var reviewed: CheckBox
    private lateinit var voices: RadioGroup

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        store = LocalStore(this)
        capture = store.captureConnection()
        lease = SampleAudioGate.acquire()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(18), dp(20), dp(28))
            setBackgroundColor(Color.rgb(20, 21, 24))
        }
        root.addView(label("开播联调 · 手动试听", 23f))
        root.addView(label("读取本客户商品，生成一条测试回复，审核后合成并在本机试听。不代表观众听到。"))
        status = label("").also(root::addView)
        button(root, "读取联调准备") { load() }
        products = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; root.addView(this) }
        button(root, "上一页商品") { page(true) }
        button(root, "下一页商品") { page(false) }
        facts = label("").also(root::addView)
        question = field(root, "测试问题（1–1000字）")
        style = field(root, "表达风格（可留空）")
        forbidden = field(root, "禁用词（每行一条，可留空）").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        rules = CheckBox(this).apply { text = "使用规则回复（不调用 AI）"; setTextColor(Color.WHITE); root.addView(this) }
        button(root, "生成测试回复") { generate() }
        reply = label("", 16f).also(root::addView)
        reviewed = CheckBox(this).apply {
            text = "我已完整阅读并确认这条回复"
            setTextColor(Color.WHITE)
            setOnCheckedChangeListener { _, checked -> policy.review(checked) }
            root.addView(this)
        }
        voices = RadioGroup(this).also(root::addView)
        button(root, "合成并试听") { speak() }
        button(root, "重新核对资料") { verify() }
        setContentView(ScrollView(this).apply { addView(root) })
        // A running session, live playback or another audition keeps this probe closed.
        entered = LiveCheckPolicy.mayEnter(store.sessionId, PlaybackService.alive, false, lease == null)
        show(if (entered) "请先读取联调准备。" else "请先停止场次、播放或其他试听后再进入联调。")
    }

    private fun allowed(ticket: UUID) = ticket == generation && entered && !isFinishing &&
        ConnectionIdentityLifecycle.barrier.current(capture.ticket) && !PlaybackService.alive

    /** Runs [work] on the worker and [done] on the main thread if nothing newer started since. */
    private fun <T> run(message: String, work: (LiveCheckApi) -> T, done: (T) -> Unit) {
        val ticket = generation
        if (busy || !allowed(ticket)) return
        busy = true
        show(message)
        worker.execute {
            val result = runCatching {
                val current = transport ?: LiveCheckTransport(capture.value.endpoint, capture.value.token, false).also { transport = it }
                work(LiveCheckApi(current))
            }
            main.post {
                if (ticket != generation) return@post
                busy = false
                result.fold({ if (allowed(ticket)) done(it) }, { show(FeedbackPolicy.failure(it).message) })
            }
        }
    }

    private fun load() {
        if (busy) return
        reset()
        run("正在读取联调准备…", { api -> api.setup() }) { loaded ->
            setup = loaded
            files = LiveCheckAudioFiles(cacheDir, LiveCheckPolicy.hash("${capture.value.endpoint}:${loaded.account.tenantInstanceId}:${loaded.account.credentialId}".toByteArray()))
                .also { it.cleanup() }
            showProducts(loaded)
            loaded.voices.forEach { voice ->
                voices.addView(RadioButton(this).apply {
                    id = View.generateViewId()
                    text = voice.optString("name", voice.optString("id"))
                    tag = voice.getString("id")
                    setTextColor(Color.WHITE)
                })
            }
            show(
                "AI 回复：${if (loaded.llm) "已配置" else "未配置"} · 语音：${if (loaded.tts) "已配置" else "未配置"}" +
                    (loaded.availableSpeechCharacters?.let { " · 语音字符余额 $it" } ?: "") +
                    (loaded.voiceError?.let { "\n$it" } ?: "") + "\n请选择商品。"
            )
        }
    }

    private fun showProducts(loaded: LiveCheckSetup) {
        products.removeAllViews()
        if (loaded.products.isEmpty()) products.addView(label("本客户还没有商品。"))
        loaded.products.forEach { item -> button(products, "商品 · ${item.getString("name")}") { choose(item) } }
    }

    private fun page(backward: Boolean) {
        val loaded = setup ?: return
        val cursor = if (backward) (if (loaded.pages.hasPrevious) loaded.pages.previousCursor() else return) else (loaded.pages.next ?: return)
        run("正在读取商品分页…", { api ->
            val page = if (backward) api.previousPage(loaded, cursor) else api.nextPage(loaded, cursor!!)
            loaded.pages.accept(page, cursor, backward)
        }) {
            product = null
            facts.text = ""
            showProducts(loaded)
            show("第 ${loaded.pages.pageNumber} 页商品。")
        }
    }

    private fun choose(item: JSONObject) {
        val loaded = setup ?: return
        run("正在读取商品资料…", { api -> api.facts(loaded, item) }) { text ->
            product = item
            policy.invalidate()
            reviewed.isChecked = false
            reply.text = ""
            facts.text = text
            show("已选择 ${item.getString("name")}；请填写测试问题。")
        }
    }

    private fun generate() {
        val loaded = setup ?: return
        val item = product ?: return show("请先选择商品。")
        val asked = question.text.toString()
        val manner = style.text.toString()
        val words = try {
            LiveCheckPolicy.validateQuestion(asked, manner)
            LiveCheckPolicy.parseForbiddenWords(forbidden.text.toString())
        } catch (error: IllegalArgumentException) {
            return show(error.message.orEmpty())
        }
        val mode = if (rules.isChecked) "rules" else "ai"
        val ticket = policy.begin()
        reviewed.isChecked = false
        reply.text = ""
        run("正在生成测试回复…", { api -> api.reply(loaded, item, asked, store.scenario, manner, mode, words) }) { value ->
            try {
                policy.receive(ticket, value, item.getString("id"), item.getInt("revision"), asked, System.currentTimeMillis())
            } catch (error: IllegalArgumentException) {
                return@run show(error.message.orEmpty())
            }
            reply.text = value.text
            show("请完整阅读回复并确认后再合成。")
        }
    }

    private fun speak() {
        val loaded = setup ?: return
        val cache = files ?: return
        val voiceId = voices.findViewById<RadioButton>(voices.checkedRadioButtonId)?.tag as? String ?: ""
        val value = try {
            policy.requireSpeech(System.currentTimeMillis(), voiceId)
        } catch (error: IllegalArgumentException) {
            return show(error.message.orEmpty())
        }
        stopPlayer()
        run("正在合成语音…", { api ->
            val bytes = api.authorizedSpeech(loaded, value, voiceId).value
            try { cache.write(bytes) } finally { bytes.fill(0) }
        }) { file -> play(file) }
    }

    private fun play(file: File) {
        val created = MediaPlayer()
        player = created
        playing = file
        try {
            created.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            created.setDataSource(file.path)
            created.setOnCompletionListener { if (player === it) { stopPlayer(); show("本机试听已结束；不代表观众听到。") } }
            created.setOnErrorListener { failed, _, _ -> if (player === failed) { stopPlayer(); show("音频未能正常播放。") }; true }
            created.prepare()
            created.start()
            show("正在本机试听；观众端是否听到尚未验证。")
        } catch (error: Exception) {
            stopPlayer()
            show("音频未能正常播放。")
        }
    }

    private fun verify() {
        val loaded = setup ?: return
        run("正在重新核对资料…", { api -> api.verify(loaded) }) { show("资料与客户身份仍然一致。") }
    }

    private fun stopPlayer() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        playing?.let { file -> files?.let { runCatching { it.delete(file) } } }
        playing = null
    }

    /** Drops every result in flight and everything read, so the next read starts clean. */
    private fun reset() {
        generation = UUID.randomUUID()
        busy = false
        transport?.cancel()
        transport = null
        stopPlayer()
        setup?.close()
        setup = null
        product = null
        policy.invalidate()
        if (::products.isInitialized) {
            products.removeAllViews()
            voices.removeAllViews()
            facts.text = ""
            reply.text = ""
            reviewed.isChecked = false
        }
    }

    override fun onDestroy() {
        reset()
        files?.let { runCatching { it.cleanup() } }
        SampleAudioGate.release(lease)
        lease = null
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun show(message: String) { status.text = message }

    private fun label(text: String, size: Float = 14f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun field(parent: LinearLayout, hint: String) = EditText(this).apply {
        this.hint = hint
        setTextColor(Color.WHITE)
        setHintTextColor(Color.rgb(150, 156, 168))
        parent.addView(this)
    }

    private fun button(parent: LinearLayout, text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        setOnClickListener { action() }
        parent.addView(this)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
