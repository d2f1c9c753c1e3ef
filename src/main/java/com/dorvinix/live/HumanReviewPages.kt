/*
 * Passes a review session and its approval callback to HumanReviewActivity through an in-memory
 * registry, because an Intent cannot carry those objects. open stores them under a random key sent
 * as the reviewSession extra, and take removes the entry, so each key is redeemed once.
 */
package com.dorvinix.live

import android.content.Context
import android.content.Intent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object HumanReviewPages {
    private data class Entry(
        val session: HumanReviewSession,
        val onApproved: (HumanReviewSession.Approval) -> Unit,
    )

    private val entries = ConcurrentHashMap<String, Entry>()

    fun open(
        context: Context,
        session: HumanReviewSession,
        onApproved: (HumanReviewSession.Approval) -> Unit,
    ) {
        val key = UUID.randomUUID().toString()
        entries[key] = Entry(session, onApproved)
        try {
            context.startActivity(
                Intent(context, HumanReviewActivity::class.java)
                    .putExtra("reviewSession", key),
            )
        } catch (error: Exception) {
            // With no activity started the entry would never be taken, so it is dropped and the
            // session invalidated before the error propagates.
            entries.remove(key)
            session.invalidate()
            throw error
        }
    }

    internal fun take(
        key: String,
    ): Pair<HumanReviewSession, (HumanReviewSession.Approval) -> Unit>? =
        entries.remove(key)?.let { it.session to it.onApproved }

    @Suppress("unused")
    fun openDemo(context: Context) {
        throw IllegalStateException("Check failed.")
    }

    private fun ignoreApproval(approval: HumanReviewSession.Approval) = Unit
}
