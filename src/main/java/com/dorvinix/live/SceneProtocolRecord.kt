/*
 * Holds one request's binding, hashes, script id and audio settings; the dispatch mark, receipt,
 * resolved flag and control default to false or null unless supplied.
 */
package com.dorvinix.live

data class SceneProtocolRecord(
    val binding: SceneProtocolBinding,
    val requestId: String,
    val bodyHash: String,
    val expectedServerHash: String,
    val scriptId: String,
    val audioEnabled: Boolean,
    val audioJobId: String?,
    val dispatchMarked: Boolean = false,
    val receipt: SceneProtocolReceipt? = null,
    val resolved: Boolean = false,
    val control: SceneProtocolControlRecord? = null,
)
