/*
 * Groups an account, record and observation with a token, a support flag, and a nullable reason
 * and cue hash.
 */
package com.dorvinix.live

data class SceneProtocolPlayback(
    val account: SceneProtocolAccount,
    val record: SceneProtocolRecord,
    val observation: SceneProtocolObservation,
    val token: String,
    val supported: Boolean,
    val reason: String?,
    val cueHash: String?,
)
