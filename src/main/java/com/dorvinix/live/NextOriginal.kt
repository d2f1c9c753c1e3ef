/*
 * Identifies a request by request, session and route, defaulting the route to alpha. validate()
 * checks each one through RehearsalPreviewModels and ignores the return values.
 */
package com.dorvinix.live

data class NextOriginal(
    val requestId: String,
    val sessionId: String,
    val routeId: String = "alpha",
) {
    fun validate() {
        RehearsalPreviewModels.id(requestId)
        RehearsalPreviewModels.id(sessionId)
        RehearsalPreviewModels.route(routeId)
    }
}
