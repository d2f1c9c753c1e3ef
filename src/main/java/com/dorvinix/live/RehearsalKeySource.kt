/*
 * Chooses between the SHARED and OWNED key sources from setup state and rejects inconsistent
 * markers.
 */
package com.dorvinix.live

internal object RehearsalKeySource {
	const val SHARED = "shared_v3"
	const val OWNED = "owned_v4"

	fun select(
		initialized: Boolean,
		stored: String?,
		markerHasData: Boolean,
		hasRecords: Boolean,
		ownedKeysPresent: Boolean,
	): String {
		if (initialized) return when (stored) {
			SHARED -> SHARED
			OWNED -> OWNED
			null -> SHARED
			else -> error("identity_marker_invalid")
		}
		if (markerHasData) throw IllegalArgumentException("identity_marker_invalid")
		// Example: when not initialized and with no marker data, records without owned keys give
		// SHARED, and no records give OWNED; records together with owned keys throw
		// identity_marker_missing.
		if (ownedKeysPresent && hasRecords) {
			throw IllegalArgumentException("identity_marker_missing")
		}
		return if (hasRecords) SHARED else OWNED
	}
}
