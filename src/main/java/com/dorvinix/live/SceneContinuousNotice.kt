/*
 * Keeps at most one notice entry, started by begin and given text by finish for the same run. read
 * returns that text only for a matching namespace, only while the barrier still accepts the
 * entry's ticket, and only within fifteen minutes of the last stamp. Each begin replaces any
 * earlier entry. read discards an entry it finds rejected or stale, and clear drops the entry only
 * when the run matches.
 */
package com.dorvinix.live

internal class SceneContinuousNotice(
    private val barrier: ConnectionIdentityBarrier,
    private val clock: () -> Long
) {
    private data class Entry(
        val run: String,
        val namespace: String,
        val ticket: ConnectionIdentityBarrier.Ticket,
        val text: String?,
        val at: Long
    )

    private var entry: Entry? = null

    @Synchronized
    fun begin(run: String, namespace: String, ticket: ConnectionIdentityBarrier.Ticket) {
        // A ticket the barrier already rejects clears any previous entry instead of leaving it in
        // place.
        entry = if (barrier.current(ticket)) {
            Entry(
                run = run,
                namespace = namespace,
                ticket = ticket,
                text = null,
                at = clock()
            )
        } else {
            null
        }
    }

    @Synchronized
    fun finish(run: String, text: String) {
        val current = entry ?: return
        if (current.run != run) return
        // Text of 1 to 600 characters replaces the entry and restamps it; empty or longer text, or
        // a rejected ticket, drops the entry entirely.
        entry = if (barrier.current(current.ticket) && text.length in 1..600) {
            current.copy(text = text, at = clock())
        } else {
            null
        }
    }

    @Synchronized
    fun clear(run: String) {
        if (entry?.run == run) {
            entry = null
        }
    }

    @Synchronized
    fun read(namespace: String): String? {
        val current = entry ?: return null
        val now = clock()
        // A stamp later than now counts as invalid; with at 0, now 899,999 is fresh and 900,000
        // expires.
        if (!barrier.current(current.ticket) || now < current.at ||
            now - current.at >= CONTINUOUS_NOTICE_FRESH_MS
        ) {
            entry = null
            return null
        }
        return current.text?.takeIf { current.namespace == namespace }
    }

    private companion object {
        const val CONTINUOUS_NOTICE_FRESH_MS = 15 * 60_000L
    }
}
