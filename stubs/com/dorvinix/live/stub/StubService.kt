package com.dorvinix.live.stub

// Stands in for the one HTTPS service every client of the app talks to (endpoint and token from
// the connection form). It runs on localhost with the certificate keytool makes at build time
// (target/stub-tls.p12, trusted by the test JVM), checks the bearer token on every path but
// /health, and answers from its own in-memory state. It answers unpaid: only test code sets
// `paid = true`. Areas add their routes in their own <Area>Routes.kt and one entry in `installers`.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class StubRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    /** Header names in lower case. */
    val headers: Map<String, List<String>>,
    val body: ByteArray,
    /** The route pattern's match: groupValues[1] is the first group. */
    val match: MatchResult,
) {
    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()
    fun json(): JSONObject = JSONObject(String(body, Charsets.UTF_8).ifBlank { "{}" })
    fun group(n: Int): String = match.groupValues[n]
}

class StubResponse(val status: Int, val contentType: String?, val body: ByteArray) {
    val headers = linkedMapOf<String, String>()
    fun header(name: String, value: String) = apply { headers[name] = value }

    companion object {
        fun json(status: Int, value: JSONObject) =
            StubResponse(status, "application/json", value.toString().toByteArray(Charsets.UTF_8))
        fun error(status: Int, code: String, message: String) =
            json(status, JSONObject().put("error", JSONObject().put("message", message).put("code", code)))
        fun bytes(status: Int, contentType: String, body: ByteArray) = StubResponse(status, contentType, body)
    }
}

class StubService {
    private class Route(val method: String, val pattern: Regex, val handler: (StubRequest) -> StubResponse)

    private val routes = java.util.concurrent.CopyOnWriteArrayList<Route>()
    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null

    /** Handlers run one at a time under this lock; test code changing state takes it too. */
    val lock = Any()
    val token: String = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    @Volatile var paid = false
    val endpoint: String get() = "https://localhost:${server!!.address.port}"

    /** Per-area state: `s.area("credits") { CreditState() }` makes it once per service. */
    val areas = ConcurrentHashMap<String, Any>()
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(name: String, make: () -> T): T = areas.getOrPut(name, make) as T

    // Core state (CoreRoutes): the caller's identity, the capability keys each area declares, and
    // the two library collections. Tests add entries with addScript/addProduct.
    val tenantId = "studio"
    val tenantName = "Stub Studio"
    val credentialId = "console"
    val tenantInstanceId: String = java.util.UUID.randomUUID().toString()
    @Volatile var role = "owner"
    val capabilities = ConcurrentHashMap<String, Any>()
    val scripts = mutableListOf<JSONObject>()
    val products = mutableListOf<JSONObject>()

    fun addScript(title: String, content: String): JSONObject = synchronized(lock) {
        JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("revision", 1)
            .put("title", title).put("content", content).also { scripts += it }
    }

    fun addProduct(name: String, facts: String = ""): JSONObject = synchronized(lock) {
        JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("revision", 1)
            .put("name", name).put("facts", facts).also { products += it }
    }

    /** Every request seen, as "METHOD /path", for tests that check what was (not) sent. */
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** [pattern] is a regex on the whole path. A route added later wins, so a test can override one. */
    fun route(method: String, pattern: String, handler: (StubRequest) -> StubResponse) {
        routes.add(0, Route(method, Regex(pattern), handler))
    }

    fun start(): StubService {
        installers.forEach { it(this) }
        val keys = KeyStore.getInstance("PKCS12")
        val file = File(System.getProperty("stub.tls") ?: "target/stub-tls.p12")
        file.inputStream().use { keys.load(it, PASSWORD) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }
        // The first TLS provider: under Robolectric that is Conscrypt, whose EC parameters break
        // the JDK's own TLS engine in the same JVM.
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-service").apply { isDaemon = true } }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = pool
            createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.rawPath
        calls += "$method $path"
        val body = exchange.requestBody.readBytes()
        val response = try {
            answer(exchange, method, path, body)
        } catch (failure: Exception) {
            failure.printStackTrace()
            StubResponse.error(500, "stub_failure", failure.toString())
        }
        response.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        response.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.use { it.write(response.body) }
    }

    private fun answer(exchange: HttpExchange, method: String, path: String, body: ByteArray): StubResponse {
        if (path != "/health" && exchange.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            return StubResponse.error(401, "unauthorized", "访问令牌无效。")
        }
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { (name, values) -> name.lowercase() to values.toList() }
        for (route in routes) {
            if (route.method != method) continue
            val match = route.pattern.matchEntire(path) ?: continue
            return synchronized(lock) { route.handler(StubRequest(method, path, query, headers, body, match)) }
        }
        return StubResponse.error(404, "not_found", "没有这个接口：$method $path")
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()

        /** Each area's routes; add one entry per <Area>Routes.kt. */
        val installers: List<(StubService) -> Unit> = listOf(
            CoreRoutes::install,
            PlaybackRoutes::install,
            UpdateRoutes::install,
            ShopRoutes::install,
            ConsoleRoutes::install,
            CreditRoutes::install,
            SceneRoutes::install,
            ReplyRoutes::install,
            ContinuousRoutes::install,
            CustomerRoutes::install,
            RehearsalRoutes::install,
            CloneRoutes::install,
            SampleRoutes::install,
        )
    }
}
