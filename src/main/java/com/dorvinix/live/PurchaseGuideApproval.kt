/*
 * Pairs an owner with a fingerprint of a selection and options, and matches only when both still
 * agree.
 */
package com.dorvinix.live

data class PurchaseGuideApproval(
    val owner: PurchaseGuideOwner,
    val fingerprint: String
) {
    fun accepts(
        owner: PurchaseGuideOwner,
        selection: PurchaseGuideSelection,
        options: PurchaseGuideOptions
    ) = this.owner == owner && this.fingerprint == PurchaseGuidePolicy.fingerprint(selection, options)
}
