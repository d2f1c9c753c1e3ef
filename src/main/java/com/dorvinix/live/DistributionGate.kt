/*
 * Only the latest ticket is accepted: begin issues a new UUID, accepts compares against it, and
 * clear replaces it.
 */
package com.dorvinix.live

import java.util.UUID

class DistributionGate {
    private var ticket: UUID = UUID.randomUUID()

    @Synchronized
    fun begin(): UUID = UUID.randomUUID().also { ticket = it }

    @Synchronized
    fun accepts(value: UUID): Boolean = ticket == value

    @Synchronized
    fun clear() {
        begin()
    }
}
