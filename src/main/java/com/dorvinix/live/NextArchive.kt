/*
 * Pairs an original request with its outcome and acknowledgement time.
 */
package com.dorvinix.live

internal data class NextArchive(
    val original: NextOriginal,
    val outcome: NextOutcome,
    val acknowledgedAt: Long,
)
