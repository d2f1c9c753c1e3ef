/*
 * Contract for starting, feeding, checking and stopping a comment capture tied to an account.
 */
package com.dorvinix.live

interface CreatorCommentTarget {
    val account: SceneProtocolAccount
    fun begin(captureId: String, origin: String, roomId: String, ready: () -> Unit)
    fun current(): Boolean
    fun accept(items: List<ScenePageComment>)
    fun stop()
}
