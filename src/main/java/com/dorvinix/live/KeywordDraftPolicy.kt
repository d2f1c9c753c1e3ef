/*
 * Validates keyword reply drafts and picks the rule that answers a question. reply validates
 * first, then compares NFKC-normalised lowercase text with each rule's keyword using that rule's
 * match mode.
 */
package com.dorvinix.live

import java.text.Normalizer

object KeywordDraftPolicy {
    val matches = linkedMapOf("contains" to "包含", "exact" to "完全一致", "startsWith" to "开头匹配", "endsWith" to "结尾匹配")
    /**
     * Text must be non-blank, have no surrounding whitespace, be at most max UTF-16 units, contain
     * no C0 controls or DEL, and have every surrogate paired.
     */
    private fun valid(value: String, max: Int) = value.isNotBlank() && value == value.trim() && value.length <= max && value.none { it.code < 0x20 || it.code == 0x7f } && run { var i = 0; var ok = true; while (i < value.length) { val c = value[i]; if (Character.isHighSurrogate(c) && i + 1 < value.length && Character.isLowSurrogate(value[i + 1])) i += 2 else if (Character.isHighSurrogate(c) || Character.isLowSurrogate(c)) { ok = false; break } else i++ }; ok }
    fun validate(draft: KeywordDraft) {
        require(draft.rules.size <= 100) { "最多 100 条关键词规则。" }
        require(draft.rules.map { it.id }.distinct().size == draft.rules.size) { "规则编号重复，请重新添加。" }
        draft.rules.forEachIndexed { i, r -> require(valid(r.id, 100) && valid(r.keyword, 200) && valid(r.text, 1200) && r.match in matches && r.priority in 0..1000) { "第 ${i + 1} 条规则无效：关键词最多 200 字、回复最多 1200 字、优先级为 0–1000，不能包含控制字符。" } }
    }

    fun reply(question: String, draft: KeywordDraft): KeywordDraftRule? {
        validate(draft)
        val text = Normalizer.normalize(question, Normalizer.Form.NFKC).lowercase()
        // Unknown modes fall back to contains. The highest priority wins and ties go to the
        // earliest rule; for example, two priority-5 matches at indexes 1 and 3 pick index 1.
        return draft.rules.mapIndexedNotNull { i, r -> val k = Normalizer.normalize(r.keyword, Normalizer.Form.NFKC).lowercase(); if (when (r.match) { "exact" -> text == k; "startsWith" -> text.startsWith(k); "endsWith" -> text.endsWith(k); else -> text.contains(k) }) IndexedValue(i, r) else null }.maxWithOrNull(compareBy<IndexedValue<KeywordDraftRule>> { it.value.priority }.thenBy { -it.index })?.value
    }
}
