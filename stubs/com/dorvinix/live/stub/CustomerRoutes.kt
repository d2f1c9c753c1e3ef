/*
 * Every route calls refused first, which checks the projection header, each contract header and
 * the expected instance. The generalization and write routes then check the role and pass the
 * per-service State and a scope digest to the handler. Each review step hands out a random grant
 * that the next step must send back with matching hashes. The prepare, confirmation,
 * archive-prepare and write-review grants are removed by the step that takes them. Hashes come
 * from digest over canonical JSON of a list that starts with a fixed label. Values pass through
 * plain and json to move between org.json and Kotlin maps and lists, with integers as Long.
 */
package com.dorvinix.live.stub

// Stands in for the service's customer-script calls: a record's full content from the instance
// library (whose contract 2 pages and proofs ReplyRoutes answers), customer script
// generalization (status, prepare, submit, operations, cancel, candidate confirmation, recovery
// inventory, archive batch and archive) and library writes (status, review, submit, operations).
// Every answer is computed from the request and the service's state: scopes, hashes and grants are
// made here, the variants are made from the source script, and a saved candidate or a written
// record lands in the service's script and product lists. Generation is a charged step: unpaid,
// the request is recorded as failed and refused with 402.

import java.security.SecureRandom
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object CustomerRoutes {
    private const val UUID_PATTERN = "[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}"
    private val terminal = setOf("confirmed", "cancelled", "failed", "stale")
    private val texts = listOf("specifications", "sellingPoints", "offers", "shipping", "afterSales", "storeName", "storeAddress", "businessHours", "usageConditions")

    class Generalization(
        val requestId: String, val requestHash: String, val sourceHash: String, val scriptId: String,
        val scriptRevision: Long, val forbiddenWords: List<Any?>, val variantCount: Int, val createdAt: String,
    ) {
        var status = "running"
        var variants: List<String> = emptyList()
        var confirmationHash: String? = null
        var outputScriptId: String? = null
        var archived = false
    }

    internal class Prepared(val requestHash: String, val sourceHash: String, val script: JSONObject, val style: String)
    internal class Confirmation(val requestId: String, val hash: String)
    internal class WriteReview(val requestHash: String, val snapshot: String, val request: Map<String, Any?>, val preview: Map<String, Any?>)

    class State {
        /** Generalization requests by request id, in the order they were submitted. */
        val generalizations = LinkedHashMap<String, Generalization>()
        internal val prepared = HashMap<String, Prepared>()
        internal val confirmations = HashMap<String, Confirmation>()
        internal val archiveGrants = HashMap<String, String>()
        internal val receiptGrants = HashMap<String, String>()
        internal val writeReviews = HashMap<String, WriteReview>()
        /** Library-write receipts by request id. */
        val receipts = LinkedHashMap<String, Map<String, Any?>>()
    }

    fun state(s: StubService): State = s.area("customer") { State() }

    fun install(s: StubService) {
        installLibrary(s)
        installGeneralization(s)
        installWrites(s)
    }

    // ---- instance library (contract 2) ----

    /** The collections' pages and proof revalidation are ReplyRoutes'; the content read is here. */
    private fun installLibrary(s: StubService) {
        val contract = "X-Kirin-Instance-Library-Contract" to "2"
        s.route("GET", "/v1/instance-library/content") { r ->
            refused(s, r, contract) ?: run {
                val name = r.query["collection"].orEmpty()
                if (!proofValid(s, r.query["proof"], name)) return@run fail(409, "library_changed")
                val item = collection(s, name).firstOrNull { it.optString("id") == r.query["id"] }
                if (item == null || item.optLong("revision").toString() != r.query["revision"]) return@run fail(409, "library_content_changed")
                envelope(s, mapOf("instanceLibraryContentContractVersion" to 1, "collection" to name, "record" to record(name, item)))
            }
        }
    }

    private fun collection(s: StubService, name: String) = if (name == "scripts") s.scripts else s.products

    private fun libraryItem(name: String, item: JSONObject): Map<String, Any?> = if (name == "products") {
        mapOf("id" to item.getString("id"), "revision" to item.getLong("revision"), "name" to item.getString("name"))
    } else {
        mapOf("id" to item.getString("id"), "revision" to item.getLong("revision"), "title" to item.getString("title"),
            "platform" to item.optString("platform", "douyin"), "scenario" to item.optString("scenario", "ecommerce"),
            "productId" to (if (item.isNull("productId")) null else item.getString("productId")))
    }

    /** True when [proof] is the one ReplyRoutes' pages of [name] hand out for the collection as it is now. */
    private fun proofValid(s: StubService, proof: String?, name: String) =
        name in setOf("scripts", "products") && ReplyRoutes.proofValid(s, proof, name)

    /** The full record as the content read shows it; a record first read here gets its updatedAt now. */
    private fun record(name: String, item: JSONObject): Map<String, Any?> {
        if (!item.has("updatedAt")) item.put("updatedAt", now())
        val head = mapOf("id" to item.getString("id"), "revision" to item.getLong("revision"), "updatedAt" to item.getString("updatedAt"))
        if (name == "scripts") {
            return head + libraryItem(name, item) + ("content" to item.optString("content")) +
                (if (item.has("generalization")) mapOf("generalization" to plain(item.get("generalization"))) else emptyMap())
        }
        val stored = item.optJSONObject("details") ?: JSONObject()
        val details = linkedMapOf<String, Any?>("currency" to (stored.opt("currency") as? String ?: "CNY"),
            "salePrice" to stored.opt("salePrice")?.takeIf { it != JSONObject.NULL },
            "listPrice" to stored.opt("listPrice")?.takeIf { it != JSONObject.NULL },
            "stock" to (stored.opt("stock") as? Number)?.toLong())
        texts.forEach { details[it] = (stored.opt(it) as? String)?.trim()?.ifEmpty { null } }
        val faq = item.optJSONArray("faq") ?: JSONArray()
        return head + mapOf("name" to item.getString("name"), "facts" to item.optString("facts"), "details" to details,
            "faq" to (0 until faq.length()).map { i -> faq.getJSONObject(i).let { entry ->
                mapOf("id" to entry.optString("id", "q${i + 1}"), "question" to entry.optString("question"),
                    "answer" to entry.optString("answer"), "keywords" to plain(entry.optJSONArray("keywords") ?: JSONArray()))
            } })
    }

    // ---- customer script generalization ----

    private fun generalizationScope(s: StubService) = digest(listOf("kirin-generalization-scope-1", s.tenantId, s.tenantInstanceId))

    private fun installGeneralization(s: StubService) {
        val base = "/v1/generalizations"
        val contracts = arrayOf("X-Kirin-Generalization-Contract" to "1", "X-Kirin-Instance-Library-Contract" to "2")
        fun guarded(r: StubRequest, vararg extra: Pair<String, String>, answer: (State, String) -> StubResponse): StubResponse =
            refused(s, r, *contracts, *extra) ?: if (s.role !in setOf("owner", "operator")) fail(403, "generalization_forbidden")
            else answer(state(s), generalizationScope(s))

        s.route("GET", "$base/status") { r ->
            guarded(r) { _, scope ->
                envelope(s, mapOf("generalizationContractVersion" to 1, "scopeId" to scope, "maximumVariants" to 3,
                    "automaticRetry" to false, "cancelContractVersion" to 2))
            }
        }
        s.route("POST", "$base/prepare") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val request = body["request"] as? Map<*, *> ?: return@guarded fail(400, "generalization_request_invalid")
                if (request.keys != setOf("requestId", "expectedScope", "scriptId", "scriptRevision", "style", "forbiddenWords", "variantCount")) return@guarded fail(400, "generalization_request_invalid")
                if (request["expectedScope"] != scope) return@guarded fail(409, "generalization_scope_changed")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                val requestId = request["requestId"] as? String
                if (requestId == null || !requestId.matches(Regex(UUID_PATTERN)) || st.generalizations.containsKey(requestId)) return@guarded fail(409, "generalization_request_exists")
                val count = request["variantCount"] as? Long
                if (count == null || count !in 1L..3L) return@guarded fail(400, "generalization_variant_count_invalid")
                val style = request["style"] as? String
                val words = request["forbiddenWords"] as? List<*>
                if (style.isNullOrBlank() || style.length > 1500 || words == null || words.size > 100 || words.any { it !is String || it.isBlank() || it.length > 80 }) return@guarded fail(400, "generalization_request_invalid")
                val script = s.scripts.firstOrNull { it.optString("id") == request["scriptId"] && it.optLong("revision") == request["scriptRevision"] }
                    ?: return@guarded fail(409, "generalization_source_changed")
                val item = libraryItem("scripts", script)
                val sourceHash = digest(listOf("generalization-source-1", item, script.optString("content")))
                val requestHash = digest(listOf("generalization-request-1", scope, request, sourceHash))
                val grant = grant()
                st.prepared[grant] = Prepared(requestHash, sourceHash, script, style)
                val facts = s.products.firstOrNull { it.optString("id") == item["productId"] }?.optString("facts").orEmpty()
                envelope(s, mapOf("scopeId" to scope, "requestId" to requestId, "requestHash" to requestHash, "sourceHash" to sourceHash,
                    "reviewGrant" to grant, "reviewRequired" to true, "automaticRetry" to false,
                    "preview" to mapOf("title" to item["title"], "text" to script.optString("content"), "facts" to facts,
                        "platform" to item["platform"], "scenario" to item["scenario"], "style" to style, "forbiddenWords" to words, "variantCount" to count)))
            }
        }
        fun submit(r: StubRequest, checked: Boolean): StubResponse = guarded(r, *(if (checked) arrayOf("X-Kirin-Generalization-Batch-Contract" to "1") else emptyArray<Pair<String, String>>())) { st, scope ->
            val body = plainMap(r.json())
            val request = body["request"] as? Map<*, *> ?: return@guarded fail(400, "generalization_request_invalid")
            val prepared = st.prepared[body["reviewGrant"] as? String] ?: return@guarded fail(409, "generalization_review_required")
            if (body["confirmed"] != true || body["sourceHash"] != prepared.sourceHash || body["requestHash"] != prepared.requestHash ||
                digest(listOf("generalization-request-1", scope, request, prepared.sourceHash)) != prepared.requestHash
            ) return@guarded fail(409, "generalization_request_changed")
            if (checked) {
                val check = body["archiveCheck"] as? Map<*, *> ?: return@guarded fail(400, "generalization_archive_check_required")
                val receipt = check["receipt"] as? Map<*, *>
                if (check["expectedScope"] != scope || !proofValid(s, check["proof"] as? String, "scripts") ||
                    receipt == null || st.receiptGrants[receipt["grant"] as? String] != receipt["snapshot"] || receipt["snapshot"] != archiveSnapshot(st, scope) ||
                    (receipt["expiresAt"] as? Long ?: 0L) < System.currentTimeMillis()
                ) return@guarded fail(409, "generalization_archive_changed")
            }
            if (st.generalizations.values.count { !it.archived } >= 100) return@guarded fail(409, "generalization_allocation_busy")
            st.prepared.remove(body["reviewGrant"])
            val requestId = request["requestId"] as String
            val task = Generalization(requestId, prepared.requestHash, prepared.sourceHash, prepared.script.getString("id"),
                prepared.script.getLong("revision"), request["forbiddenWords"] as List<*>, (request["variantCount"] as Long).toInt(), now())
            st.generalizations[requestId] = task
            if (!s.paid) {
                task.status = "failed"
                return@guarded StubResponse.error(402, "insufficient_credits", "模型额度不足。")
            }
            // The script is still the revision the review showed: generate now, else it is stale.
            val source = s.scripts.firstOrNull { it.optString("id") == task.scriptId && it.optLong("revision") == task.scriptRevision }
            if (source == null) task.status = "stale" else {
                task.variants = variants(source.optString("content"), prepared.style, task.forbiddenWords.map { it as String }, task.variantCount)
                task.status = "ready"
            }
            envelope(s, taskValue(task, scope))
        }
        s.route("POST", "$base/submit") { r -> submit(r, false) }
        s.route("POST", "$base/submit-checked") { r -> submit(r, true) }
        s.route("GET", "$base/operations/($UUID_PATTERN)") { r ->
            guarded(r) { st, scope ->
                val task = st.generalizations[r.group(1)]
                if (task == null || r.query["scope"] != scope || r.query["hash"] != task.requestHash) fail(404, "generalization_not_found")
                else envelope(s, taskValue(task, scope))
            }
        }
        s.route("POST", "$base/operations/($UUID_PATTERN)/cancel") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val task = st.generalizations[r.group(1)]
                if (task == null || body["expectedScope"] != scope || body["requestHash"] != task.requestHash) return@guarded fail(404, "generalization_not_found")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                if (task.status in setOf("running", "ready")) { task.status = "cancelled"; task.variants = emptyList() }
                envelope(s, taskValue(task, scope))
            }
        }
        s.route("POST", "$base/confirmation") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val task = st.generalizations[body["requestId"] as? String]
                if (task == null || body["expectedScope"] != scope || body["requestHash"] != task.requestHash) return@guarded fail(404, "generalization_not_found")
                if (task.status != "ready") return@guarded fail(409, "generalization_not_ready")
                val index = body["index"] as? Long
                val title = body["title"] as? String
                val text = body["text"] as? String
                if (index == null || index !in 0 until task.variants.size.toLong() || title.isNullOrBlank() || title.length > 200 || text.isNullOrBlank() || text.length > 12_000) return@guarded fail(400, "generalization_confirmation_invalid")
                val hash = digest(listOf("generalization-confirm-1", scope, task.requestHash, index, title, text))
                val grant = grant()
                st.confirmations[grant] = Confirmation(task.requestId, hash)
                val source = s.scripts.first { it.optString("id") == task.scriptId }
                val item = libraryItem("scripts", source)
                envelope(s, mapOf("requestId" to task.requestId, "scopeId" to scope, "requestHash" to task.requestHash,
                    "confirmationHash" to hash, "reviewGrant" to grant, "reviewRequired" to true,
                    "preview" to mapOf("sourceTitle" to item["title"], "originalVariant" to task.variants[index.toInt()], "title" to title,
                        "text" to text, "platform" to item["platform"], "scenario" to item["scenario"], "productId" to item["productId"])))
            }
        }
        s.route("POST", "$base/confirm") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val task = st.generalizations[body["requestId"] as? String]
                if (task == null || body["expectedScope"] != scope || body["requestHash"] != task.requestHash || body["sourceHash"] != task.sourceHash) return@guarded fail(404, "generalization_not_found")
                val confirmation = st.confirmations[body["reviewGrant"] as? String]
                val hash = digest(listOf("generalization-confirm-1", scope, task.requestHash, body["index"], body["title"], body["text"]))
                if (body["confirmed"] != true || confirmation == null || confirmation.requestId != task.requestId || confirmation.hash != hash) return@guarded fail(409, "generalization_confirmation_changed")
                if (task.status != "ready") return@guarded fail(409, "generalization_not_ready")
                st.confirmations.remove(body["reviewGrant"])
                val source = s.scripts.first { it.optString("id") == task.scriptId }
                val saved = JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1)
                    .put("title", body["title"]).put("content", body["text"])
                    .put("platform", source.optString("platform", "douyin")).put("scenario", source.optString("scenario", "ecommerce"))
                    .put("productId", source.opt("productId") ?: JSONObject.NULL).put("updatedAt", now())
                    .put("generalization", JSONObject().put("sourceId", task.scriptId).put("sourceRevision", task.scriptRevision).put("requestId", task.requestId))
                s.scripts += saved
                task.status = "confirmed"
                task.confirmationHash = hash
                task.outputScriptId = saved.getString("id")
                envelope(s, taskValue(task, scope))
            }
        }
        s.route("POST", "$base/recovery-inventory") { r ->
            guarded(r, "X-Kirin-Generalization-Recovery-Contract" to "1") { st, scope ->
                val body = plainMap(r.json())
                if (body["expectedScope"] != scope) return@guarded fail(409, "generalization_scope_changed")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                envelope(s, mapOf("recoveryInventoryContractVersion" to 1, "scopeId" to scope,
                    "rows" to st.generalizations.values.map { mapOf("requestId" to it.requestId, "requestHash" to it.requestHash,
                        "sourceHash" to it.sourceHash, "scriptId" to it.scriptId, "scriptRevision" to it.scriptRevision,
                        "status" to it.status, "archived" to it.archived) },
                    "snapshot" to archiveSnapshot(st, scope), "sealed" to false, "completeDeviceHistoryVerified" to false, "migrationAllowed" to false))
            }
        }
        s.route("GET", "$base/archive-batch-capabilities") { r ->
            guarded(r, "X-Kirin-Generalization-Batch-Contract" to "1") { _, scope ->
                envelope(s, mapOf("archiveBatchContractVersion" to 1, "scopeId" to scope, "maximumItems" to 1000, "checkedSubmit" to true))
            }
        }
        s.route("POST", "$base/archive-state-batch") { r ->
            guarded(r, "X-Kirin-Generalization-Batch-Contract" to "1") { st, scope ->
                val body = plainMap(r.json())
                val items = body["items"] as? List<*>
                if (body["expectedScope"] != scope || items == null || items.size > 1000) return@guarded fail(400, "generalization_archive_invalid")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                val tasks = items.map { entry ->
                    val wanted = entry as? Map<*, *>
                    st.generalizations[wanted?.get("requestId") as? String]?.takeIf { it.requestHash == wanted?.get("requestHash") }
                        ?: return@guarded fail(404, "generalization_not_found")
                }
                // A receipt says every listed request is archived, as of this archive snapshot.
                val receipt = if (tasks.all { it.archived }) {
                    val snapshot = archiveSnapshot(st, scope)
                    val grant = grant().also { st.receiptGrants[it] = snapshot }
                    mapOf("snapshot" to snapshot, "expiresAt" to System.currentTimeMillis() + 600_000L, "grant" to grant)
                } else null
                envelope(s, mapOf("archiveBatchContractVersion" to 1, "scopeId" to scope, "receipt" to receipt,
                    "results" to tasks.map { mapOf("requestId" to it.requestId, "scopeId" to scope, "requestHash" to it.requestHash,
                        "sourceHash" to it.sourceHash, "scriptId" to it.scriptId, "scriptRevision" to it.scriptRevision,
                        "status" to it.status, "confirmationHash" to it.confirmationHash, "archived" to it.archived) }))
            }
        }
        s.route("GET", "$base/archive-capabilities") { r ->
            guarded(r) { _, scope ->
                envelope(s, mapOf("archiveContractVersion" to 1, "scopeId" to scope, "maximumArchived" to 1000, "fullRecordsPreserved" to true))
            }
        }
        s.route("GET", "$base/operations/($UUID_PATTERN)/archive") { r ->
            guarded(r) { st, scope ->
                val task = st.generalizations[r.group(1)]
                if (task == null || r.query["scope"] != scope || r.query["hash"] != task.requestHash) fail(404, "generalization_not_found")
                else envelope(s, archiveValue(task, scope))
            }
        }
        s.route("POST", "$base/archive-prepare") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val task = st.generalizations[body["requestId"] as? String]
                if (task == null || body["expectedScope"] != scope || body["requestHash"] != task.requestHash) return@guarded fail(404, "generalization_not_found")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                if (task.status !in terminal || task.archived) return@guarded fail(409, "generalization_not_archivable")
                val archiveHash = digest(listOf("generalization-archive-1", taskValue(task, scope)))
                val grant = grant().also { st.archiveGrants[it] = archiveHash }
                envelope(s, mapOf("archiveContractVersion" to 1, "requestId" to task.requestId, "scopeId" to scope,
                    "requestHash" to task.requestHash, "archiveHash" to archiveHash, "reviewGrant" to grant, "reviewRequired" to true,
                    "preview" to mapOf("status" to task.status, "createdAt" to task.createdAt, "scriptId" to task.scriptId,
                        "outputScriptId" to task.outputScriptId, "candidateCount" to task.variants.size)))
            }
        }
        s.route("POST", "$base/archive") { r ->
            guarded(r) { st, scope ->
                val body = plainMap(r.json())
                val task = st.generalizations[body["requestId"] as? String]
                if (task == null || body["expectedScope"] != scope || body["requestHash"] != task.requestHash) return@guarded fail(404, "generalization_not_found")
                if (!proofValid(s, body["proof"] as? String, "scripts")) return@guarded fail(409, "library_changed")
                val archiveHash = digest(listOf("generalization-archive-1", taskValue(task, scope)))
                if (body["confirmed"] != true || st.archiveGrants.remove(body["reviewGrant"] as? String) != archiveHash || body["archiveHash"] != archiveHash) return@guarded fail(409, "generalization_archive_changed")
                task.archived = true
                envelope(s, archiveValue(task, scope))
            }
        }
    }

    /** The task as the operation reads show it; variants only while ready or once confirmed. */
    private fun taskValue(task: Generalization, scope: String) = mapOf(
        "requestId" to task.requestId, "scopeId" to scope, "requestHash" to task.requestHash, "sourceHash" to task.sourceHash,
        "scriptId" to task.scriptId, "scriptRevision" to task.scriptRevision, "status" to task.status,
        "variants" to (if (task.status in setOf("ready", "confirmed")) task.variants else emptyList()),
        "forbiddenWords" to task.forbiddenWords, "confirmationHash" to task.confirmationHash,
        "outputScriptId" to task.outputScriptId, "createdAt" to task.createdAt,
    )

    private fun archiveValue(task: Generalization, scope: String) = mapOf("archiveContractVersion" to 1, "requestId" to task.requestId,
        "scopeId" to scope, "requestHash" to task.requestHash, "status" to task.status, "archived" to task.archived)

    /** The scope's archive collection: which requests exist and which of them are archived. */
    private fun archiveSnapshot(st: State, scope: String) =
        digest(listOf("generalization-archive-snapshot-1", scope, st.generalizations.values.map { listOf(it.requestId, it.requestHash, it.archived) }))

    /** [count] spoken rewrites of [text] in [style]: each a different opening, the text without the forbidden words. */
    private fun variants(text: String, style: String, forbidden: List<String>, count: Int): List<String> {
        val clean = forbidden.fold(text) { acc, word -> acc.replace(word, "") }.trim().ifEmpty { style }
        val openings = listOf("各位朋友，", "来，先说重点：", "大家注意听，")
        return (0 until count).map { (openings[it] + clean).take(12_000) }
    }

    // ---- library writes ----

    private fun writeScope(s: StubService) = digest(listOf("kirin-library-write-scope-1", s.tenantId, s.tenantInstanceId))

    private fun installWrites(s: StubService) {
        val base = "/v1/instance-library-writes"
        fun guarded(r: StubRequest, write: Boolean, answer: (State, String) -> StubResponse): StubResponse =
            refused(s, r, "X-Kirin-Library-Write-Contract" to "1")
                ?: if (write && s.role !in setOf("owner", "operator")) fail(403, "library_write_forbidden") else answer(state(s), writeScope(s))

        s.route("GET", "$base/status") { r ->
            guarded(r, false) { st, scope ->
                envelope(s, mapOf("libraryWriteContractVersion" to 1, "scopeId" to scope, "maximumReceipts" to 1000,
                    "receiptCount" to st.receipts.size, "automaticRetry" to false))
            }
        }
        s.route("POST", "$base/review") { r ->
            guarded(r, true) { st, scope ->
                val body = plainMap(r.json())
                val request = body["request"] as? Map<*, *>
                if (request == null || request.keys != setOf("requestId", "expectedScope", "collection", "action", "recordId", "expectedRevision", "record")) return@guarded fail(400, "library_write_request_invalid")
                if (request["expectedScope"] != scope) return@guarded fail(409, "library_write_scope_changed")
                val name = request["collection"] as? String ?: ""
                if (!proofValid(s, body["proof"] as? String, name)) return@guarded fail(409, "library_changed")
                val requestId = request["requestId"] as? String
                if (requestId == null || !requestId.matches(Regex(UUID_PATTERN)) || st.receipts.containsKey(requestId)) return@guarded fail(409, "library_write_request_exists")
                val target = when (request["action"]) {
                    "create" -> if (request["recordId"] != null || request["expectedRevision"] != null) return@guarded fail(400, "library_write_request_invalid") else null
                    "update" -> collection(s, name).firstOrNull { it.optString("id") == request["recordId"] && it.optLong("revision") == request["expectedRevision"] }
                        ?: return@guarded fail(409, "library_write_conflict")
                    else -> return@guarded fail(400, "library_write_request_invalid")
                }
                val fields = (if (name == "scripts") scriptFields(request["record"]) else productFields(request["record"]))
                    ?: return@guarded fail(400, "library_write_record_invalid")
                val preview = fields + mapOf("id" to target?.getString("id"), "revision" to (target?.getLong("revision")?.plus(1) ?: 1L))
                val requestHash = digest(listOf("library-write-1", scope, request))
                val snapshot = digest(listOf("library-write-snapshot-1", scope, name, target?.let { record(name, it) }))
                val grant = grant()
                st.writeReviews[grant] = WriteReview(requestHash, snapshot, request.entries.associate { (k, v) -> k as String to v }, preview)
                envelope(s, mapOf("libraryWriteContractVersion" to 1, "requestId" to requestId, "requestHash" to requestHash,
                    "snapshot" to snapshot, "reviewGrant" to grant, "before" to target?.let { record(name, it) },
                    "preview" to preview, "automaticRetry" to false))
            }
        }
        s.route("POST", "$base/submit") { r ->
            guarded(r, true) { st, scope ->
                val body = plainMap(r.json())
                val review = st.writeReviews[body["reviewGrant"] as? String]
                val request = body["request"] as? Map<*, *>
                if (review == null || request == null || digest(listOf("library-write-1", scope, request)) != review.requestHash || body["snapshot"] != review.snapshot) return@guarded fail(409, "library_write_review_changed")
                val name = review.request["collection"] as String
                val target = review.request["recordId"]?.let { id -> collection(s, name).firstOrNull { it.optString("id") == id } }
                // The record must still be as the review showed it.
                if (digest(listOf("library-write-snapshot-1", scope, name, target?.let { record(name, it) })) != review.snapshot) return@guarded fail(409, "library_write_conflict")
                st.writeReviews.remove(body["reviewGrant"])
                val saved = target ?: JSONObject().put("id", UUID.randomUUID().toString()).also { collection(s, name) += it }
                (review.preview - "id").forEach { (key, value) -> saved.put(key, json(value)) }
                saved.put("updatedAt", now())
                val receipt = mapOf("requestId" to review.request["requestId"], "scopeId" to scope, "requestHash" to review.requestHash,
                    "collection" to name, "action" to review.request["action"], "recordId" to saved.getString("id"),
                    "revision" to saved.getLong("revision"), "createdAt" to now(), "status" to "committed")
                st.receipts[review.request["requestId"] as String] = receipt
                envelope(s, receipt)
            }
        }
        s.route("GET", "$base/operations/($UUID_PATTERN)") { r ->
            guarded(r, false) { st, scope ->
                val receipt = st.receipts[r.group(1)]
                if (receipt == null || r.query["scope"] != scope || r.query["hash"] != receipt["requestHash"]) fail(404, "library_write_not_found")
                else envelope(s, receipt)
            }
        }
    }

    /** A script record as the service keeps it: title and content trimmed, platform and scenario as sent. */
    private fun scriptFields(value: Any?): Map<String, Any?>? {
        val record = value as? Map<*, *> ?: return null
        if (record.keys != setOf("title", "content", "platform", "scenario", "productId")) return null
        val title = (record["title"] as? String)?.let(::trim)
        val content = (record["content"] as? String)?.let(::trim)
        if (title.isNullOrEmpty() || title.length > 200 || content.isNullOrEmpty() || content.length > 50_000) return null
        if (record["platform"] !is String || record["scenario"] !is String || (record["productId"] != null && record["productId"] !is String)) return null
        return mapOf("title" to title, "content" to content, "platform" to record["platform"], "scenario" to record["scenario"], "productId" to record["productId"])
    }

    /** A product record as the service keeps it: texts trimmed (blank details null), prices with two decimals. */
    private fun productFields(value: Any?): Map<String, Any?>? {
        val record = value as? Map<*, *> ?: return null
        if (record.keys != setOf("name", "facts", "details", "faq")) return null
        val name = (record["name"] as? String)?.let(::trim)
        val facts = (record["facts"] as? String)?.let(::trim)
        val input = record["details"] as? Map<*, *> ?: return null
        val faq = record["faq"] as? List<*> ?: return null
        if (name.isNullOrEmpty() || name.length > 200 || facts == null || facts.length > 20_000 || faq.size > 50) return null
        val currency = if (input.containsKey("currency")) input["currency"] else "CNY"
        if (currency !in setOf("CNY", "USD", "EUR", "GBP", "JPY", "HKD")) return null
        val stock = input["stock"]
        if (stock != null && (stock !is Long || stock !in 0L..1_000_000_000L)) return null
        fun price(value: Any?): String? = (value as? String)?.let(::trim)?.let { text ->
            val m = Regex("([0-9]{1,9})(?:\\.([0-9]{1,2}))?").matchEntire(text) ?: throw IllegalArgumentException("price")
            "${m.groupValues[1].trimStart('0').ifEmpty { "0" }}.${m.groupValues[2].padEnd(2, '0')}"
        }
        val details = linkedMapOf<String, Any?>("currency" to currency,
            "salePrice" to runCatching { price(input["salePrice"]) }.getOrElse { return null },
            "listPrice" to runCatching { price(input["listPrice"]) }.getOrElse { return null }, "stock" to stock)
        texts.forEach { details[it] = (input[it] as? String)?.let(::trim)?.ifEmpty { null } }
        val entries = faq.map { entry ->
            val item = entry as? Map<*, *> ?: return null
            val words = item["keywords"] as? List<*> ?: return null
            mapOf("id" to (item["id"] as? String)?.let(::trim), "question" to (item["question"] as? String)?.let(::trim),
                "answer" to (item["answer"] as? String)?.let(::trim), "keywords" to words.map { (it as? String)?.let(::trim) }.distinct())
        }
        if (entries.any { e -> e.values.any { it == null || it == "" } } || entries.map { it["id"] }.toSet().size != entries.size) return null
        return mapOf("name" to name, "facts" to facts, "details" to details, "faq" to entries)
    }

    /** Unicode spaces, line breaks and the BOM trimmed from both ends. */
    private fun trim(value: String) = value.trim { c ->
        c in '\t'..'\r' || c == ' ' || c == '\u00a0' || c == '\u1680' || c in '\u2000'..'\u200a' ||
            c == '\u2028' || c == '\u2029' || c == '\u202f' || c == '\u205f' || c == '\u3000' || c == '\ufeff'
    }

    // ---- shared ----

    /** Null when the caller names this instance and sends every contract header it must. */
    private fun refused(s: StubService, r: StubRequest, vararg contracts: Pair<String, String>): StubResponse? {
        if (r.header("X-Kirin-Tenant-Projection-Contract") != "1") return fail(400, "unsupported_contract")
        for ((name, version) in contracts) if (r.header(name) != version) return fail(400, "unsupported_contract")
        if (r.header("X-Kirin-Expected-Tenant-Instance") != s.tenantInstanceId) return fail(409, "tenant_instance_changed")
        return null
    }

    private fun fail(status: Int, code: String) = StubResponse.error(status, code, "请求未被接受：$code")

    private fun envelope(s: StubService, value: Map<String, Any?>) = StubResponse.json(200, JSONObject()
        .put("tenantProjectionContractVersion", 1)
        .put("identity", JSONObject().put("tenantId", s.tenantId).put("tenantInstanceId", s.tenantInstanceId)
            .put("credentialId", s.credentialId).put("role", s.role))
        .put("value", json(value))).header("Cache-Control", "no-store")

    private fun now(): String = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(ZonedDateTime.now(ZoneOffset.UTC))

    private fun grant(): String = ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }

    /** JSON (org.json) as plain values: maps, lists, strings, Long integers, booleans and null. */
    private fun plain(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> plainMap(value)
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Int -> value.toLong()
        else -> value
    }

    private fun plainMap(value: JSONObject): Map<String, Any?> = value.keys().asSequence().associateWith { plain(value.get(it)) }

    private fun json(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> value.forEach { (k, v) -> o.put(k as String, json(v)) } }
        is List<*> -> JSONArray().also { a -> value.forEach { a.put(json(it)) } }
        else -> value
    }

    /** sha256 of the compact canonical JSON of [value] (object keys sorted, integers only). */
    private fun digest(value: Any?): String = CoreRoutes.hex(ReplyRoutes.canon(value, true))
}
