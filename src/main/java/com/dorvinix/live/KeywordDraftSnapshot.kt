/*
 * The stored draft state; at revision 0, policy and hash are null.
 */
package com.dorvinix.live

data class KeywordDraftSnapshot(
    val scope: String, val revision: Long, val policy: KeywordDraft?, val hash: String?
)
