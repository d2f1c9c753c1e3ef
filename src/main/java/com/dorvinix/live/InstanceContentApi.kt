/*
 * Fetches JSON from a validated endpoint with a bearer token: the account record, pages of the
 * scripts or products collections, and single item content, then hands each parsed map to model
 * parsers. Every request runs through the private get, which records its connection under lock so
 * cancel can mark the client closed and disconnect that connection from a daemon thread. check
 * runs before and after each blocking step, including every read, so a cancel or a false current()
 * aborts the request with InterruptedIOException. Responses must be 200, JSON, unencoded and
 * within a size limit chosen by the detail flag. Both buffers are zero-filled afterwards.
 */
package com.dorvinix.live

import java.io.ByteArrayOutputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL

internal class InstanceContentApi(
    endpoint: String,
    private val token: String,
    private val current: () -> Boolean,
) {
    private val base = Catalog.validateEndpoint(endpoint, false)
    private val lock = Any()
    /**
     * Only cancel writes this, and only to true, so a cancelled client rejects every later call;
     * volatile lets check read it without the lock.
     */
    @Volatile private var closed = false
    /**
     * Guarded by lock; holds the connection of the request in progress so cancel can reach it.
     */
    private var active: HttpURLConnection? = null

    init {
        // The token goes into the Authorization header, so CR or LF would break the header line.
        creditRequire(
            token.isNotBlank() && token.none { it == '\r' || it == '\n' },
            "library_connection_required",
        )
    }

    fun cancel() {
        // Setting closed and taking active in one locked step means a get that registers later
        // sees closed and aborts, so no connection is left running after cancel.
        val connection = synchronized(lock) {
            closed = true
            active.also { active = null }
        }
        // Disconnect off the calling thread so cancel never blocks.
        connection?.let {
            val thread = Thread({ runCatching { it.disconnect() } }, "kirin-library-close")
            thread.isDaemon = true
            thread.start()
        }
    }

    private fun check() {
        if (closed || !current()) throw InterruptedIOException("library_session_expired")
    }

    private fun get(
        path: String,
        account: CreditInstanceAccount? = null,
        detail: Boolean = false,
    ): Map<String, Any?> {
        check()
        val target = URL("$base$path")
        val connection = target.openConnection() as HttpURLConnection
        // If cancel ran between check and here, it never saw this connection, so it is dropped
        // here instead.
        synchronized(lock) {
            if (closed) {
                connection.disconnect()
                throw InterruptedIOException("library_session_expired")
            }
            active = connection
        }
        val body = ByteArrayOutputStream()
        val copy = ByteArray(8192)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            // A 3xx is not followed and then fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Accept", "application/json")
            // Asking for identity keeps the received bytes comparable with Content-Length and the
            // encoding check.
            connection.setRequestProperty("Accept-Encoding", "identity")
            // Requests without an account, such as the account lookup, send only the account
            // contract header; library calls also name the expected tenant instance.
            if (account == null) {
                connection.setRequestProperty("X-Kirin-Account-Contract", "2")
            } else {
                connection.setRequestProperty("X-Kirin-Instance-Library-Contract", "2")
                connection.setRequestProperty("X-Kirin-Tenant-Projection-Contract", "1")
                connection.setRequestProperty(
                    "X-Kirin-Expected-Tenant-Instance",
                    account.tenantInstanceId,
                )
            }
            check()
            // responseCode performs the blocking request, hence the checks on both sides.
            val status = connection.responseCode
            creditRequire(status == HttpURLConnection.HTTP_OK, "library_http_error")
            check()
            val contentType = (connection.contentType ?: "").substringBefore(';').trim()
            val encoding = connection.contentEncoding
            creditRequire(
                contentType.equals("application/json", ignoreCase = true) &&
                    (encoding.isNullOrBlank() || encoding.equals("identity", ignoreCase = true)),
                "library_response_invalid",
            )
            val limit = InstanceContentPayload.limit(detail)
            // A value of -1 means no length was declared, which skips this check and the final
            // length match.
            val declared = connection.contentLengthLong
            creditRequire(declared < 0L || declared <= limit, "library_response_too_large")
            connection.inputStream.use { input ->
                while (true) {
                    check()
                    // Asking for at most limit + 1 - size bytes detects overflow. With limit 1000
                    // and 1000 bytes held, one byte is requested: any data fails the check, while
                    // -1 ends the loop.
                    val read = input.read(copy, 0, minOf(copy.size, limit + 1 - body.size()))
                    check()
                    if (read < 0) break
                    creditRequire(
                        read > 0 && body.size() + read <= limit,
                        "library_response_invalid",
                    )
                    body.write(copy, 0, read)
                }
            }
            // A declared length must equal what was read, so a cut-off body is rejected.
            creditRequire(
                declared < 0L || declared == body.size().toLong(),
                "library_response_invalid",
            )
            val bytes = body.toByteArray()
            try {
                return InstanceContentPayload.parse(bytes, detail)
            } finally {
                bytes.fill(0)
            }
        } finally {
            copy.fill(0)
            // Cleared only if still ours, since a newer get or cancel may have replaced it.
            synchronized(lock) { if (active === connection) active = null }
            connection.disconnect()
        }
    }

    fun accountEnvelope(): Map<String, Any?> = get("/v1/account")
    fun account(): CreditInstanceAccount =
        CreditInstanceModels.account(accountEnvelope())

    fun page(
        account: CreditInstanceAccount,
        collection: String,
        cursor: String?,
    ): InstanceLibraryPageV2 {
        // The collection name and cursor are both checked before being placed in the URL; a null
        // cursor sends no query.
        creditRequire(collection in setOf("scripts", "products"), "library_collection_invalid")
        InstanceLibraryModels.cursor(cursor)
        val query = cursor?.let { "?cursor=$it" } ?: ""
        return InstanceLibraryModelsV2.page(
            get("/v1/instance-library/$collection$query", account),
            account,
            collection,
        )
    }

    private fun contentEnvelope(
        account: CreditInstanceAccount,
        collection: String,
        item: InstanceLibraryItem,
        proof: InstanceLibraryProofV2,
    ): Map<String, Any?> {
        // The proof's collection and the item's subtype must both agree with the requested
        // collection.
        creditRequire(
            collection == proof.collection &&
                ((collection == "scripts" && item is InstanceLibraryItem.Script) ||
                    (collection == "products" && item is InstanceLibraryItem.Product)),
            "library_collection_invalid",
        )
        CreditRedemptionModels.id(item.id)
        val revision = item.revision
        // Revisions must lie in 1 to 2^53 - 1, the largest integer JSON numbers hold exactly.
        creditRequire(revision in 1L..9007199254740991L, "library_content_invalid")
        // The proof value passes the same cursor validation before entering the URL, and
        // detail=true selects the larger content limit.
        return proof.withValue { selected ->
            InstanceLibraryModels.cursor(selected)
            get(
                "/v1/instance-library/content?collection=$collection&id=${item.id}&revision=${item.revision}&proof=$selected",
                account,
                true,
            )
        }
    }

    fun content(
        account: CreditInstanceAccount,
        collection: String,
        item: InstanceLibraryItem,
        proof: InstanceLibraryProofV2,
    ): String = InstanceContentModels.content(
        contentEnvelope(account, collection, item, proof),
        account,
        collection,
        item,
    )

    /**
     * The fixed "products" collection makes a proof issued for scripts fail in contentEnvelope.
     */
    @Throws(CreditIssue::class)
    fun editableProduct(
        account: CreditInstanceAccount,
        item: InstanceLibraryItem.Product,
        proof: InstanceLibraryProofV2,
    ): LibraryProductSelection = LibraryProductSelection.read(
        account,
        item,
        contentEnvelope(account, "products", item, proof),
    )

    /**
     * The fixed "scripts" collection rejects a proof issued for products before any request is
     * sent.
     */
    fun editable(
        account: CreditInstanceAccount,
        item: InstanceLibraryItem.Script,
        proof: InstanceLibraryProofV2,
    ): LibraryEditSelection = InstanceContentModels.editable(
        contentEnvelope(account, "scripts", item, proof),
        account,
        item,
    )
}
