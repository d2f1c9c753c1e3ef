/*
 * Immutable holder of one review's tenant and credential identity, request and body hashes, before
 * and preview text with their display forms, and a display digest.
 */
package com.dorvinix.live

data class HumanReviewView(
    val customerName: String,
    val tenantId: String,
    val tenantInstanceId: String,
    val credentialId: String,
    val role: String,
    val requestId: String,
    val scopeId: String,
    val requestHash: String,
    val bodyHash: String,
    val beforeText: String,
    val previewText: String,
    val beforeDisplay: String,
    val previewDisplay: String,
    val identityDisplay: String,
    val requestDisplay: String,
    val displayDigest: String,
)
