/*
 * True only when the listing belongs to the owner and still contains the item.
 */
package com.dorvinix.live

object ReplyPreviewWatchPolicy {
    fun matches(owner: CreditInstanceAccount, item: ReplyPreviewItem, listing: ReplyPreviewListing): Boolean =
        listing.account == owner && item in listing.items
}
