/*
 * One reply rule: keyword, match mode, priority and reply text.
 */
package com.dorvinix.live

data class KeywordDraftRule(
    val id: String, val keyword: String, val match: String, val priority: Int, val text: String
)
