/*
 * Closing the lease passes its id to the settle callback.
 */
package com.dorvinix.live

import java.util.UUID

class BundleJournalIoLease internal constructor(
    private val settle: (UUID) -> Unit,
    private val id: UUID
) : AutoCloseable {
    /**
     * Because it is AutoCloseable, a Kotlin use block settles the lease on exit.
     */
    override fun close() {
        settle(id)
    }
}
