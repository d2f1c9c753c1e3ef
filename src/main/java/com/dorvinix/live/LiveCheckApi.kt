/*
 * Runs a manual live-check session for a tenant instance over a LiveCheckTransport. setup() checks
 * the service contracts, the account role and the status, then reads the first product page and an
 * optional voice catalogue into one LiveCheckSetup. Paging, reply, facts and speech all take that
 * setup. Each re-reads the account before and after its request, so a result is returned only if
 * the account still equals the one captured at setup. The setup's page proof travels with each
 * request through withValue, and on failure, owned pages, proofs or audio bytes are closed or
 * zeroed before rethrowing.
 */
package com.dorvinix.live

import com.dorvinix.live.update.StrictReleaseJson
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class LiveCheckApi(private val transport: LiveCheckTransport) {
    /**
     * Any status outside 200..299 becomes an ApiException. The message comes from the body's
     * error.message, capped at 500 characters, and falls back to a generic text naming the HTTP
     * code. A non-JSON body makes runCatching yield null, so the fallback is used.
     */
    private fun checked(response: LiveCheckHttpResponse): LiveCheckHttpResponse {
        if (response.code in 200..299) return response
        val error = runCatching { JSONObject(response.bytes.decodeToString()).optJSONObject("error") }.getOrNull()
        val message = error?.optString("message")?.takeIf(String::isNotBlank)?.take(500)
            ?: "服务请求失败（HTTP ${response.code}）。"
        throw ApiException(response.code, message, error?.optString("code"))
    }

    private fun raw(path: String, body: JSONObject? = null, headers: Map<String, String> = emptyMap()): Map<String, Any?> {
        val response = checked(transport.request(path, body?.toString()?.toByteArray(Charsets.UTF_8), headers = headers))
        // Only the media type before any parameters is compared, case-insensitively. For example,
        // "application/json; charset=utf-8" passes and "text/html" fails.
        require(response.type.substringBefore(';').trim().equals("application/json", true)) { "服务返回了不受支持的数据。" }
        return GeneralizationDemoModels.map(StrictReleaseJson.parse(response.bytes, 2 * 1024 * 1024, 8192))
    }

    private fun json(path: String, body: JSONObject? = null): JSONObject = JSONObject(raw(path, body))
    /**
     * Account reads always send contract header "2". Their result is what current() compares
     * against.
     */
    private fun account() = CreditInstanceModels.account(raw("/v1/account", headers = mapOf("X-Kirin-Account-Contract" to "2")))
    /**
     * Pins the request to the tenant instance recorded in the captured account.
     */
    private fun instanceHeaders(account: CreditInstanceAccount) = mapOf(
        "X-Kirin-Tenant-Projection-Contract" to "1",
        "X-Kirin-Expected-Tenant-Instance" to account.tenantInstanceId,
        "X-Kirin-Instance-Live-Check-Contract" to "1",
    )

    private fun projected(path: String, account: CreditInstanceAccount, body: JSONObject? = null) =
        CreditV3Response.value(raw(path, body, instanceHeaders(account)), account)

    /**
     * Relies on CreditInstanceAccount equality. Any change in the re-read account aborts the
     * caller.
     */
    private fun current(account: CreditInstanceAccount) {
        require(account() == account) { "客户或操作人已变化，请重新读取。" }
    }

    internal fun publicVoices(): List<JSONObject> {
        // Calls checked() and the catalogue reader directly instead of raw(), so the voice list is
        // parsed by LiveCheckVoiceCatalog.
        val response = checked(transport.request("/v1/voices"))
        require(response.type.substringBefore(';').trim().equals("application/json", true)) { "服务返回了不受支持的数据。" }
        return LiveCheckVoiceCatalog.read(response.bytes).map(::JSONObject)
    }

    fun setup(): LiveCheckSetup {
        val capabilities = raw("/v1/capabilities")
        // All four contract versions must match exactly, not merely be at least these values.
        require(
            InstanceLiveCheckProjection.exact(capabilities["accountIdentityContractVersion"], 2L) &&
                InstanceLiveCheckProjection.exact(capabilities["tenantProjectionContractVersion"], 1L) &&
                InstanceLiveCheckProjection.exact(capabilities["instanceLibraryContractVersion"], 1L) &&
                InstanceLiveCheckProjection.exact(capabilities["instanceLiveCheckContractVersion"], 1L),
        ) { "当前服务缺少客户实例试听协议，请升级服务后重试。" }
        val account = account()
        require(account.role in setOf("owner", "operator")) { "当前操作人无试听权限。" }
        val status = JSONObject(projected("/v1/instance-live-check/status", account))
        // The status contract is a minimum (9 or newer), unlike the exact capability checks above.
        require(status.optInt("contractVersion") >= 9 &&
            status.optString("mode") == "manual_probe" && status.optString("platform") == "douyin"
        ) { "服务需要升级后才能使用开播联调。" }
        val services = status.getJSONObject("services")
        val llm = services.getJSONObject("llm").getBoolean("configured")
        val tts = services.getJSONObject("tts").getBoolean("configured")
        var charge: Long?
        var replyReuse: Boolean
        var voices: List<JSONObject> = emptyList()
        var voicesMessage: String? = null
        val pages = InstanceLiveCheckPages()
        // The first product page is read before pages takes ownership. If this read throws, the
        // new pages object is closed so it does not leak.
        val products = try {
            InstanceLibraryModelsV2.page(
                raw(
                    "/v1/instance-library/products",
                    headers = instanceHeaders(account) + mapOf("X-Kirin-Instance-Library-Contract" to "2"),
                ),
                account,
                "products",
            )
        } catch (failure: Exception) {
            pages.close()
            throw failure
        }
        // From here on, any failure closes pages. The caller owns it only when a setup is
        // returned.
        try {
            pages.accept(products, null)
            // Voice catalogue problems never fail setup. They only leave voices empty or partial
            // and set voicesMessage.
            if (tts) {
                try {
                    // Public and private voices are read as separate sources. Available clones
                    // with a voiceId become entries with that id, the clone name plus a suffix,
                    // and locale "und".
                    val catalogue = VoiceCloneCataloguePolicy.read({ publicVoices() }) {
                        VoiceCloneModels.list(VoiceCloneModels.json(json("/v1/voice-clones")))
                            .filter(CloneResource::available)
                            .mapNotNull { clone -> clone.voiceId?.let { JSONObject().put("id", it).put("name", "${clone.name}（我的云端音色）").put("locale", "und") } }
                    }
                    catalogue.publicError?.let { voicesMessage = "公共音色目录尚未确认；已独立读取本客户私人音色。" }
                    // If both sources fail, this assignment runs last, so the private-catalogue
                    // message is the one kept.
                    catalogue.privateError?.let { voicesMessage = "私人音色目录尚未确认；只列出已读取的公共音色。" }
                    voices = catalogue.items
                } catch (_: Exception) {
                    voicesMessage = "正式音色目录未能读取，请稍后核对。"
                }
            }
            if (status.has("creditUnit")) {
                require(status.optString("creditUnit") == "speech_characters") { "服务返回了不支持的算力卡单位。" }
                val rawCharge = status.get("availableSpeechCharacters")
                // Only Int or Long values are accepted. A Double or String yields null and fails
                // the check below, as does anything outside 0..999,999,999,999.
                charge = (rawCharge as? Int)?.toLong() ?: rawCharge as? Long
                require(charge != null && charge in 0..999_999_999_999L) { "语音字符余额无效，请重新读取。" }
            } else {
                charge = null
            }
            // Reuse needs the flag to be exactly Boolean true and a credit balance present.
            // Without creditUnit, reuse is always off.
            replyReuse = status.opt("replyReuseSupported") == true && charge != null
            val setup = LiveCheckSetup(llm, tts, pages, voices, voicesMessage, account, charge, replyReuse)
            // Revalidates the fresh setup once before handing it out.
            verify(setup)
            return setup
        } catch (failure: Exception) {
            pages.close()
            throw failure
        }
    }

    fun nextPage(setup: LiveCheckSetup, cursor: String): InstanceLibraryPageV2 {
        // Only the cursor that pages currently reports as next is accepted. A stale or guessed
        // cursor is rejected before any request.
        require(cursor == setup.pages.next) { "商品分页已改变，请重新读取。" }
        return page(setup, cursor)
    }

    fun previousPage(setup: LiveCheckSetup, cursor: String?): InstanceLibraryPageV2 {
        require(setup.pages.hasPrevious && cursor == setup.pages.previousCursor()) { "商品分页已改变，请重新读取。" }
        return page(setup, cursor)
    }

    private fun page(setup: LiveCheckSetup, cursor: String?): InstanceLibraryPageV2 {
        verify(setup)
        // A null cursor requests the first page without a query string.
        val query = cursor?.let { "?cursor=$it" } ?: ""
        val page = InstanceLibraryModelsV2.page(
            raw("/v1/instance-library/products$query", headers = instanceHeaders(setup.account) + mapOf("X-Kirin-Instance-Library-Contract" to "2")),
            setup.account,
            "products",
        )
        try {
            // A page whose proof differs from the setup's proof is discarded. Its proof is closed
            // before rethrowing.
            InstanceLiveCheckPageProof.requireSame(setup.proof, page.proof)
            verify(setup)
            return page
        } catch (failure: Exception) {
            page.proof.close()
            throw failure
        }
    }

    fun reply(
        setup: LiveCheckSetup,
        product: JSONObject,
        question: String,
        scenario: String,
        style: String,
        mode: String,
        forbiddenWords: List<String> = emptyList(),
        preferExistingReply: Boolean = false,
    ): LiveCheckReply {
        // Only "ai" and "rules" reply modes pass.
        require(mode in setOf("ai", "rules")) { "Failed requirement." }
        LiveCheckPolicy.validateForbiddenWords(forbiddenWords)
        current(setup.account)
        val body = JSONObject()
            .put("productId", product.getString("id")).put("productRevision", product.getInt("revision"))
            .put("question", question).put("scenario", scenario).put("style", style)
            .put("replyMode", mode).put("forbiddenWords", JSONArray(forbiddenWords))
        // The reuse preference is sent only in "ai" mode and only when setup found reuse
        // supported. Otherwise it is silently dropped.
        if (preferExistingReply && setup.replyReuseSupported && mode == "ai") body.put("preferExistingReply", true)
        // The proof is added to the body inside withValue, so it is read only for the duration of
        // this request.
        val json = setup.proof.withValue { proof ->
            JSONObject(projected("/v1/instance-live-check/reply", setup.account, body.put("proof", proof)))
        }
        current(setup.account)
        // The reply must echo manual_probe, douyin, reviewRequired true and the requested
        // replyMode, or it is rejected.
        require(json.optString("mode") == "manual_probe" && json.optString("platform") == "douyin" &&
            json.optBoolean("reviewRequired") && json.optString("replyMode") == mode) { "回复来源不符合本机联调要求。" }
        // expiresAt must be ISO-8601; for example "2030-01-01T00:00:00Z" becomes epoch
        // milliseconds. reusedReply counts only when it is literally true.
        return LiveCheckReply(
            json.getString("id"), json.getString("productId"), json.getInt("productRevision"), json.getString("question"), json.getString("text"),
            Instant.parse(json.getString("expiresAt")).toEpochMilli(), json.getString("textSha256"), json.opt("reusedReply") == true,
        )
    }

    fun facts(setup: LiveCheckSetup, product: JSONObject): String {
        current(setup.account)
        // The revision is read as an Int and widened to Long for the library item.
        val item = InstanceLibraryItem.Product(product.getString("id"), product.getInt("revision").toLong(), product.getString("name"))
        val value = setup.proof.withValue { proof ->
            val query = "collection=products&id=${item.id}&revision=${item.revision}&proof=$proof"
            InstanceContentModels.content(
                raw("/v1/instance-library/content?$query", headers = instanceHeaders(setup.account) + mapOf("X-Kirin-Instance-Library-Contract" to "2")),
                setup.account,
                "products",
                item,
            )
        }
        current(setup.account)
        return value
    }

    fun speech(setup: LiveCheckSetup, reply: LiveCheckReply, voiceId: String): ByteArray {
        current(setup.account)
        // The audio response is taken through checked() but not raw(), since its body is not JSON.
        val response = setup.proof.withValue { proof ->
            checked(
                transport.request(
                    "/v1/instance-live-check/speech",
                    JSONObject().put("replyId", reply.id).put("voiceId", voiceId).put("reviewed", true)
                        .put("proof", proof).toString().toByteArray(Charsets.UTF_8),
                    true,
                    instanceHeaders(setup.account),
                )
            )
        }
        try {
            // If the audio check or the account re-check fails, the received bytes are zeroed
            // before rethrowing.
            InstanceLiveCheckProjection.audio(response, setup.account, reply.id)
            current(setup.account)
            return response.bytes
        } catch (failure: Exception) {
            response.bytes.fill(0)
            throw failure
        }
    }

    /**
     * Revalidates the setup's proof against the server between two account checks. It is also
     * called at the start and end of each page read.
     */
    fun verify(setup: LiveCheckSetup) {
        current(setup.account)
        setup.proof.withValue { proof ->
            InstanceLibraryModelsV2.revalidation(
                raw(
                    "/v1/instance-library/revalidate?proof=$proof",
                    headers = instanceHeaders(setup.account) + mapOf("X-Kirin-Instance-Library-Contract" to "2"),
                ),
                setup.account,
                "products",
            )
        }
        current(setup.account)
    }

    private fun resource(id: String) = VoiceCloneModels.resource(VoiceCloneModels.envelope(json("/v1/voice-clones/$id"), "resource"))
    /**
     * Delegates the grant check for a voice, and an optional revision, to VoiceCloneAuthorization,
     * using resource() to fetch the clone.
     */
    fun voiceGrant(voiceId: String, revision: Long? = null) = VoiceCloneAuthorization.check(voiceId, revision, ::resource)
    /**
     * Runs speech() inside VoiceCloneAuthorization.around for the same voiceId, so the synthesis
     * is wrapped by that authorization step.
     */
    fun authorizedSpeech(setup: LiveCheckSetup, reply: LiveCheckReply, voiceId: String): VoiceCloneAuthorized<ByteArray> =
        VoiceCloneAuthorization.around(voiceId, ::resource) { speech(setup, reply, voiceId) }
}
