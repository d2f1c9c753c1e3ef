/*
 * Holds an edited keyword reply policy: its rule list and a keyword-only flag.
 */
package com.dorvinix.live

data class KeywordDraft(val keywordOnly: Boolean, val rules: List<KeywordDraftRule>)
