/*
 * Value type for a bundle binding whose constructor throws IllegalArgumentException when any field
 * fails its BundleChecks test.
 */
package com.dorvinix.live

data class BundleBinding(
    val bundleId: String,
    val planHash: String,
    val bindingEpoch: String,
    val contentRevision: Long,
) {
    init {
        require(
            BundleChecks.id(bundleId) &&
                BundleChecks.digest(planHash) &&
                BundleChecks.id(bindingEpoch) &&
                BundleChecks.positive(contentRevision),
        )
    }
}
