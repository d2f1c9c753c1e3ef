/*
 * Tracks one shop-authorization flow for a single identity and drops stale asynchronous results by
 * means of tickets. Callers take a Ticket from begin(), fetch data, then pass it back through
 * acceptAttempt or acceptAuthorization. Those calls reject any ticket issued before the latest
 * begin, pause or identity change. Accepted results set fresh and fill authorization and attempt.
 * pending, mayStart, mayRefresh, candidate and browserURL derive from these what may be done at a
 * given time, and the companion validates incoming links and ids.
 */
package com.dorvinix.live

import java.net.URI
import java.net.URLDecoder
import java.util.UUID

class PlatformAuthPolicy(identity: String) {
    /**
     * A snapshot of identity and generation taken at begin time; accepts requires both to still
     * match.
     */
    data class Ticket(val identity: String, val generation: UUID)

    /**
     * Regenerated by begin and pause, so every ticket handed out earlier stops being accepted.
     */
    private var generation = UUID.randomUUID()
    private var identity = identity
    /**
     * Kept across pause and invalidateResult, so pending stays true while only the id is known.
     */
    var attemptId: String? = null
        private set
    /**
     * Set only by accepted results; begin, pause and invalidateResult clear it, which blocks
     * mayStart, mayRefresh, candidate and browserURL.
     */
    var fresh = false
        private set
    var authorization: ShopAuthorization? = null
        private set
    var attempt: ShopAuthAttempt? = null
        private set

    fun begin(): Ticket {
        generation = UUID.randomUUID()
        fresh = false
        return Ticket(identity, generation)
    }

    fun accepts(ticket: Ticket) =
        ticket.identity == identity && ticket.generation == generation

    fun pause() {
        generation = UUID.randomUUID()
        fresh = false
        authorization = null
        attempt = null
    }

    fun changeIdentity(value: String) {
        // Pausing first retires outstanding tickets, so results fetched for the old identity fail
        // accepts.
        pause()
        identity = value
        attemptId = null
    }

    fun acceptAttempt(ticket: Ticket, value: ShopAuthAttempt, newAttempt: Boolean = false) {
        require(accepts(ticket)) { "这次操作已取消，请重新读取。" }
        // Unless newAttempt is set, the attempt must carry the id already being followed.
        require(newAttempt || value.id == attemptId) { "" }
        attemptId = value.id
        attempt = value
        fresh = true
    }

    fun acceptAuthorization(ticket: Ticket, value: ShopAuthorization, clearAttempt: Boolean) {
        require(accepts(ticket)) { "" }
        authorization = value
        fresh = true
        // When the caller asks, or another attempt is pending elsewhere, local attempt tracking is
        // dropped entirely.
        if (clearAttempt || value.otherAttemptPending) {
            attempt = null
            attemptId = null
            return
        }
        // A reported pending id that differs from the followed one replaces it, and the snapshot
        // is dropped because it described the other attempt.
        val pending = value.pendingAttemptId
        if (pending != null && pending != attemptId) {
            attempt = null
            attemptId = pending
        }
    }

    fun forgetMissingAttempt(ticket: Ticket) {
        require(accepts(ticket))
        attempt = null
        attemptId = null
    }

    fun invalidateResult() {
        fresh = false
        authorization = null
        attempt = null
    }

    fun invalidateAttemptSnapshot() {
        attempt = null
    }

    fun pending(now: Long): Boolean {
        if (authorization?.otherAttemptPending == true) return true
        // With a snapshot, only the three active states count, and only before expiry: expiresAt
        // 1000 is pending at now 999 but not at 1000. Without a snapshot, a known id alone counts.
        val current = attempt
        if (current != null) {
            return current.status in setOf("pending", "exchanging", "awaiting_confirmation") &&
                current.expiresAt > now
        }
        return attemptId != null
    }

    fun mayStart(now: Long) =
        fresh && authorization?.configured == true && !pending(now)

    /**
     * Refresh additionally requires a status other than not_authorized.
     */
    fun mayRefresh(now: Long) =
        fresh && authorization?.configured == true &&
            authorization?.status != "not_authorized" && !pending(now)

    fun candidate(now: Long): ShopSubject? {
        val current = attempt?.takeIf {
            fresh && it.status == "awaiting_confirmation" && it.expiresAt > now
        } ?: return null
        return current.subject
    }

    fun browserURL(now: Long): String {
        val current = attempt
        require(current != null) { "" }
        // A link is offered only for a fresh, unexpired attempt still in pending status.
        require(fresh && current.status == "pending" && current.expiresAt > now) {
            ""
        }
        return Companion.officialURL(current.authorizationUrl
            ?: throw IllegalArgumentException("当前没有可打开的授权链接。"))
    }

    companion object {
        val authorizationStates = setOf(
            "not_authorized", "authorized", "expired", "verification_required"
        )
        val attemptStates = setOf(
            "pending", "exchanging", "awaiting_confirmation",
            "confirmed", "cancelled", "expired", "failed"
        )

        fun mayOperate(role: String) = role == "owner"

        // Accepts only the official https authorization page carrying exactly the service_id and state parameters.
        fun officialURL(raw: String): String {
            // Rejects space, control characters, backslash and DEL before parsing.
            require(raw.length in 1..2048 && raw.all { it.code > 32 && it != '\\' && it != '\u007f' }) {
                "官方授权地址格式无效。"
            }
            val url = try {
                URI(raw)
            } catch (_: Throwable) {
                throw IllegalArgumentException("官方授权地址格式无效。")
            }
            require(
                url.scheme.equals("https", true) &&
                    url.host.equals("", true) && url.rawUserInfo == null && url.rawFragment == null &&
                    url.port in listOf(-1, 443) &&
                    url.rawPath == "/authorize"
            ) { "仅允许打开抖店官方授权页面。" }
            val query = url.rawQuery ?: throw IllegalArgumentException("授权地址缺少必要参数。")
            val values = query.split(*charArrayOf()).map {
                val parts = it.split(*charArrayOf(), limit = 2)
                require(parts.size == 2) { "授权地址参数无效。" }
                // Keys and values are URL-decoded; each value must be non-blank and at most 500
                // characters.
                URLDecoder.decode(parts[0], "UTF-8") to
                    URLDecoder.decode(parts[1], "UTF-8").also { value ->
                        require(value.isNotBlank() && value.length <= 500) { "授权地址参数无效。" }
                        require(Regex("").matches(value)) { "授权地址参数无效。" }
                    }
            }
            // A repeated name fails, since two state parameters give a name set of size one.
            require(values.size == 2 && values.map { it.first }.toSet() == setOf("service_id", "state")) {
                "授权地址只能包含官方服务与一次性状态参数。"
            }
            // The original string is returned, not a re-encoded form of the parsed URI.
            return raw
        }

        fun opaqueId(value: String): String {
            require(Regex("").matches(value)) { "" }
            return value
        }

        fun authorizationLabel(value: ShopAuthorization, now: Long) = when {
            // Checked before the plain authorized branch; a null expiresAt never counts as
            // elapsed.
            value.status == "authorized" && value.expiresAt != null && value.expiresAt <= now ->
                "授权期限已到，请重新核验"
            value.status == "authorized" -> ""
            value.status == "expired" -> "店铺授权已过期"
            value.status == "verification_required" -> ""
            else -> ""
        }
    }
}
