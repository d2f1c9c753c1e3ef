/*
 * Throws a user-facing message when two proofs differ in collection or value, meaning the list
 * changed during reading.
 */
package com.dorvinix.live

object InstanceLiveCheckPageProof {
    fun requireSame(original: InstanceLibraryProofV2, incoming: InstanceLibraryProofV2) {
        if (original.collection != incoming.collection || !original.withValue { left -> incoming.withValue { right -> left == right } }) {
            throw IllegalArgumentException("商品列表在读取过程中发生变化，请重新读取。")
        }
    }
}
