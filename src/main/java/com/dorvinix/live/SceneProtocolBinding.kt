/*
 * Holds a binding of endpoint hash and scope, with optional tenant ids and a personal namespace.
 * team is true whenever tenantId is set, and key is derived through
 * SceneProtocolModels.bindingKey.
 */
package com.dorvinix.live

data class SceneProtocolBinding(
    val endpointHash: String,
    val scopeId: String,
    val tenantId: String?,
    val tenantInstanceId: String?,
    val personalNamespace: String?,
) {
    val team: Boolean
        get() = tenantId != null

    val key: String
        get() = SceneProtocolModels.bindingKey(this)
}
