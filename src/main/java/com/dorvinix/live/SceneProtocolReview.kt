/*
 * Immutable bundle of a possibly absent account, binding, request JSON, script id and audio flag;
 * only this module can construct it.
 */
package com.dorvinix.live

data class SceneProtocolReview internal constructor(
    val account: SceneProtocolAccount?,
    val binding: SceneProtocolBinding,
    internal val requestJson: String,
    val scriptId: String,
    val audioEnabled: Boolean
)
