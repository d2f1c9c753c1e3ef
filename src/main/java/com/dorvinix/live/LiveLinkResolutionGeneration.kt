/*
 * Keeps one current ticket. invalidate issues a new one, so older tickets are no longer accepted.
 */
package com.dorvinix.live

import java.util.UUID

class LiveLinkResolutionGeneration {
    private var ticket = UUID.randomUUID()

    @Synchronized fun invalidate(): UUID = UUID.randomUUID().also { ticket = it }

    @Synchronized fun accepts(value: UUID): Boolean = value == ticket
}
