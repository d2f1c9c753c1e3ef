/*
 * Models a bundle operation as one of five immutable variants under a sealed interface, so a
 * `when` over BundleOperation can be checked exhaustively. Every variant exposes a kind tag. Plan,
 * Bind and Retired fix their status in code, while Prepare and Delete take it from the caller.
 */
package com.dorvinix.live

sealed interface BundleOperation {
    val requestId: String
    val kind: String
    val resourceId: String
    /**
     * Nullable here because Prepare and Retired accept null, while Plan, Bind and Delete narrow it
     * to a non-null String.
     */
    val requestHash: String?
    val status: String

    data class Prepare(
        override val requestId: String,
        override val resourceId: String,
        override val requestHash: String?,
        override val status: String,
        val consent: BundleConsent?,
        val mayHaveCharges: Boolean,
        val unknownCells: Int,
        val confirmedAssets: Int,
    ) : BundleOperation {
        override val kind: String = "prepare"
    }

    data class Plan(
        override val requestId: String,
        override val resourceId: String,
        override val requestHash: String,
        val windowId: String,
    ) : BundleOperation {
        override val kind: String = "plan"
        override val status: String = "planned"
    }

    data class Bind(
        override val requestId: String,
        override val resourceId: String,
        override val requestHash: String,
        val windowId: String,
        val binding: BundleBinding,
    ) : BundleOperation {
        override val kind: String = "bind"
        override val status: String = "bound"
    }

    data class Delete(
        override val requestId: String,
        override val resourceId: String,
        override val requestHash: String,
        override val status: String,
        val mayHaveCharges: Boolean,
        val unknownCells: Int,
    ) : BundleOperation {
        override val kind: String = "delete"
    }

    /**
     * Unlike the other variants, Retired takes kind from the caller, yet its status is always
     * deleted.
     */
    data class Retired(
        override val requestId: String,
        override val kind: String,
        override val resourceId: String,
        override val requestHash: String?,
        val windowId: String?,
        val mayHaveCharges: Boolean,
        val unknownCells: Int,
    ) : BundleOperation {
        override val status: String = "deleted"
    }
}
