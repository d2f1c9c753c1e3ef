/*
 * A one-shot permit binding a dispatch to one client object, a path and a body hash. It also
 * carries an optional authorization id that requireAuthorization must match.
 */
package com.dorvinix.live

class SceneProtocolDispatchPermit(
    private val client: Any,
    private val path: String,
    private val hash: String,
    private val current: () -> Boolean,
    private val authorizationId: String? = null,
) {
    private var consumed = false

    internal fun requireAuthorization(expected: String) {
        sceneRequire(authorizationId != null && authorizationId == expected, "scene_protocol_authority_required")
    }

    // Single use: only the same client, path and body may spend the permit.
    @Synchronized
    internal fun consume(client: Any, path: String, body: ByteArray) {
        // The client is compared by identity, and the body is matched by its sha against hash.
        val same = !consumed && this.client === client && this.path == path && ServiceToolsModels.sha(body) == hash
        sceneRequire(same, "scene_protocol_dispatch_denied")
        // Set before the current() check, so a permit found cancelled is still spent.
        consumed = true
        sceneRequire(current(), "scene_protocol_cancelled")
    }
}
