/*
 * Holds a validated read-back: the account, the original record, the created receipt and the raw
 * session map.
 */
package com.dorvinix.live

data class SceneProtocolObservation(
    val account: SceneProtocolAccount?,
    val record: SceneProtocolRecord,
    val receipt: SceneProtocolReceipt,
    val session: Map<String, Any?>,
)
