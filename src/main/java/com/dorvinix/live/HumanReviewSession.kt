/*
 * Holds one human approval of a library write and runs its steps as a one-way state machine.
 * attach moves created to shown, confirm moves it to approved, then beginPreparation to preparing,
 * finishPreparation to prepared and beginDispatch to dispatching, while invalidate closes the
 * session from any phase. Every step first checks current(), so once the session is inactive or
 * barrier.current(ticket) turns false, no step succeeds. Screen and Approval tokens are matched by
 * reference, so only the exact objects this session handed out move it forward. create builds the
 * HumanReviewView and a digest over everything displayed, which confirm stamps into the Approval.
 */
package com.dorvinix.live

import java.util.UUID

class HumanReviewSession private constructor(
    val view: HumanReviewView,
    private val barrier: ConnectionIdentityBarrier,
    private val ticket: ConnectionIdentityBarrier.Ticket,
) {
    class Screen internal constructor(
        internal val owner: HumanReviewSession,
        internal val nonce: String,
    )

    class Approval internal constructor(
        internal val owner: HumanReviewSession,
        internal val nonce: String,
        internal val digest: String,
    )

    /**
     * Volatile so the checks in mayPrepare, mayDispatch and current, which skip the lock, see what
     * invalidate writes.
     */
    @Volatile private var active = true
    @Volatile private var phase = "created"
    private var screen: Screen? = null
    private var approval: Approval? = null
    /**
     * Set by finishPreparation and compared later by beginDispatch, which ties dispatch to the
     * record that was prepared.
     */
    private var preparedRequest: String? = null
    private var preparedHash: String? = null

    private fun current(): Boolean = active && barrier.current(ticket)

    @Synchronized
    fun attach(): Screen {
        // attach can succeed only once per session because it leaves the created phase; a second
        // call fails with library_human_session_invalid.
        creditRequire(current() && phase == "created", "library_human_session_invalid")
        return Screen(this, UUID.randomUUID().toString()).also {
            screen = it
            phase = "shown"
        }
    }

    @Synchronized
    fun screenValid(candidate: Screen): Boolean =
        current() && phase == "shown" && screen === candidate

    @Synchronized
    fun confirm(candidate: Screen): Approval {
        // The screen must be the one attach issued; the new approval copies view.displayDigest at
        // this moment so beginPreparation can check that the displayed content is unchanged.
        creditRequire(
            current() &&
                phase == "shown" &&
                screen === candidate &&
                candidate.owner === this,
            "library_human_session_invalid",
        )
        return Approval(this, UUID.randomUUID().toString(), view.displayDigest).also {
            approval = it
            phase = "approved"
        }
    }

    @Synchronized
    fun beginPreparation(candidate: Approval) {
        creditRequire(
            current() &&
                phase == "approved" &&
                approval === candidate &&
                candidate.owner === this &&
                candidate.digest == view.displayDigest,
            "library_human_approval_invalid",
        )
        phase = "preparing"
    }

    @Synchronized
    fun finishPreparation(
        candidate: Approval,
        record: LibraryWriteLocalRecord,
    ) {
        // The record must match the request id, hashes and scope the reviewer saw, and it must not
        // be dispatched yet.
        creditRequire(
            current() &&
                phase == "preparing" &&
                approval === candidate &&
                record.requestId == view.requestId &&
                record.requestHash == view.requestHash &&
                record.bodyHash == view.bodyHash &&
                record.binding.scopeId == view.scopeId &&
                !record.dispatched,
            "library_human_approval_invalid",
        )
        preparedRequest = record.requestId
        preparedHash = record.requestHash
        phase = "prepared"
    }

    @Synchronized
    fun beginDispatch(
        candidate: Approval,
        record: LibraryWriteLocalRecord,
    ) {
        // Request id and hash are compared with the values stored at preparation, not with the
        // view, so a different record cannot be swapped in between the two steps.
        creditRequire(
            current() &&
                phase == "prepared" &&
                approval === candidate &&
                record.requestId == preparedRequest &&
                record.requestHash == preparedHash &&
                record.bodyHash == view.bodyHash &&
                record.binding.scopeId == view.scopeId &&
                !record.dispatched,
            "library_human_approval_invalid",
        )
        phase = "dispatching"
    }

    /**
     * Both read state without taking the lock and report whether the given approval is still the
     * one in the preparing or dispatching phase.
     */
    fun mayPrepare(candidate: Approval): Boolean =
        current() && phase == "preparing" && approval === candidate

    fun mayDispatch(candidate: Approval): Boolean =
        current() && phase == "dispatching" && approval === candidate

    fun invalidate() {
        // active is cleared before the lock is taken, so current() turns false at once, even for
        // callers that never synchronize.
        active = false
        synchronized(this) {
            phase = "closed"
            screen = null
            approval = null
        }
    }

    companion object {
        fun create(
            barrier: ConnectionIdentityBarrier,
            ticket: ConnectionIdentityBarrier.Ticket,
            account: CreditInstanceAccount,
            reviewed: LibraryWriteReviewed,
            before: Any?,
            preview: Any?,
        ): HumanReviewSession {
            // Only an owner or operator account of the same tenant and instance as the reviewed
            // write, holding the exact ticket the write was reviewed under, may open a review.
            creditRequire(
                barrier.current(ticket) &&
                    reviewed.originalTicket === ticket &&
                    account.tenantId == reviewed.binding.tenantId &&
                    account.tenantInstanceId == reviewed.binding.tenantInstanceId &&
                    account.role in setOf("owner", "operator"),
                "library_human_identity_changed",
            )
            val beforeCanonical = LibraryWriteCanonical.encode(before)
            val afterCanonical = LibraryWriteCanonical.encode(preview)
            // The limit covers both canonical strings together: with MAX_INPUT at 2,097,152, a
            // 1,500,000-character before plus a 600,000-character preview totals 2,100,000 and is
            // rejected.
            creditRequire(
                beforeCanonical.length + afterCanonical.length <= MAX_INPUT,
                "library_human_preview_too_large",
            )
            // A null before means a new item, so a fixed notice replaces the rendered null marker.
            val beforeText = before
                ?.let(HumanReviewFormatting::format)
                ?: "新建资料，无原内容"
            val afterText = HumanReviewFormatting.format(preview)
            val accountText = listOf(
                "客户：${HumanReviewFormatting.literal(account.tenantName)}",
                "客户编号：${HumanReviewFormatting.literal(account.tenantId)}",
                "客户实例：${HumanReviewFormatting.literal(account.tenantInstanceId)}",
                "操作身份：${HumanReviewFormatting.literal(account.credentialId)} · " +
                    HumanReviewFormatting.literal(account.role),
            ).joinToString("\n")
            val operationText = listOf(
                "操作编号：${HumanReviewFormatting.literal(reviewed.requestId)}",
                "请求摘要：${HumanReviewFormatting.literal(reviewed.requestHash)}",
            ).joinToString("\n")
            val nonce = UUID.randomUUID().toString()
            // Both the canonical data and the rendered texts go into the digest, so a change in
            // formatting alone also changes it.
            val bodyHash = reviewed.bodyHash()
            // Digest over everything shown to the reviewer, bound to this session's nonce.
            val encoded = LibraryWriteCanonical.encode(
                listOf(
                    "kirin-human-review-1", nonce,
                    account.tenantName, account.tenantId, account.tenantInstanceId,
                    account.credentialId, account.role,
                    reviewed.binding.endpointHash, reviewed.binding.scopeId,
                    reviewed.requestId, reviewed.requestHash, bodyHash,
                    beforeCanonical, afterCanonical,
                    beforeText, afterText, accountText, operationText,
                ),
            )
            // The hash of the encoded list is the view's last argument; confirm copies
            // view.displayDigest into each Approval, and beginPreparation compares the two again.
            return HumanReviewSession(
                HumanReviewView(
                    account.tenantName,
                    account.tenantId,
                    account.tenantInstanceId,
                    account.credentialId,
                    account.role,
                    reviewed.requestId,
                    reviewed.binding.scopeId,
                    reviewed.requestHash,
                    bodyHash,
                    beforeCanonical,
                    afterCanonical,
                    beforeText,
                    afterText,
                    accountText,
                    operationText,
                    ServiceToolsModels.sha(encoded.toByteArray(Charsets.UTF_8)),
                ),
                barrier,
                ticket,
            )
        }

        private const val MAX_INPUT = 2 * 1024 * 1024
    }
}
