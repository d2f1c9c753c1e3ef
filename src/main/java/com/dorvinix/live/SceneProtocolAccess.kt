/*
 * Bundles an optional account with the status, binding, journal and local snapshot.
 */
package com.dorvinix.live

data class SceneProtocolAccess(
    val account: SceneProtocolAccount?,
    val status: SceneProtocolStatus,
    val binding: SceneProtocolBinding,
    val journal: SceneProtocolJournal,
    val local: SceneProtocolSnapshot,
)
