/*
 * Pairs a record with an owner and an optional authorization id; only used is mutable, starting
 * false.
 */
package com.dorvinix.live

class SceneProtocolPrepared internal constructor(
    internal val owner: Any,
    internal val record: SceneProtocolRecord,
    internal val authorizationId: String? = null,
) {
    internal var used: Boolean = false
}
