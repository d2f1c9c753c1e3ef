/*
 * Holds a draft returned for review, with its grant and expiry.
 */
package com.dorvinix.live

data class KeywordDraftReview(
    val scope: String, val revision: Long, val policy: KeywordDraft,
    val hash: String, val expiresAt: Long, val grant: String
)
