/*
 * Pairs an account with its preview items, as built by the client's list call.
 */
package com.dorvinix.live

data class ReplyPreviewListing(val account: CreditInstanceAccount, val items: List<ReplyPreviewItem>)
