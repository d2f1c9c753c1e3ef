/*
 * Value-equal triple of session, window and request IDs, compared on all three.
 */
package com.dorvinix.live

data class FillerPreparationIdentity(val sessionId: String, val windowId: String, val requestId: String)
