package com.dorvinix.live.update

/**
 * The verified fields of a release payload.
 */
data class AndroidReleaseSummary(
    val releaseId: String,
    val sequence: Long,
    val version: String,
    val build: Long,
    val issuedAt: Long,
    val expiresAt: Long,
    val minimumSystem: Int,
    val notes: String,
    val downloadUrl: String,
    val byteLength: Long,
    val sha256: String,
    val packageName: String,
    val signerSha256: String,
)
