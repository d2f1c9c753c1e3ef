/*
 * A pending resume that BgmPolicy matches by equality, generation and scope.
 */
package com.dorvinix.live

data class BgmResumeTicket(
    val scope: BgmScope,
    val generation: Long,
    val intentId: String,
    val requestId: String,
)
