/*
 * Like InstanceLibraryPage, but it carries a closable proof and toString hides everything.
 */
package com.dorvinix.live

class InstanceLibraryPageV2(
    val items: List<InstanceLibraryItem>,
    val continuation: String?,
    val proof: InstanceLibraryProofV2,
) {
    override fun toString() = "InstanceLibraryPageV2([redacted])"
}
