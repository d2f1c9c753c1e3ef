/*
 * Checks how KeywordDraftPolicy.reply picks a rule: among matching rules the highest priority
 * wins, and on a tie the earlier rule in the list wins. Rule lists are refused with
 * IllegalArgumentException when a keyword is blank or padded, an id repeats, the match type is
 * unknown, or there are 101 rules.
 */
package com.dorvinix.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class KeywordDraftPolicyTest {
    private fun rule(id: String, keyword: String, match: String = "contains", priority: Int = 0) =
        KeywordDraftRule(id, keyword, match, priority, "回复 $id")

    @Test
    fun theHighestPriorityMatchAnswersAndTiesGoToTheEarlierRule() {
        val draft = KeywordDraft(true, listOf(
            rule("a", "Price"), rule("b", "价格", priority = 3), rule("c", "多少", "endsWith", 3),
            rule("d", "发货", "exact", 9), rule("e", "包邮", "startsWith", 9),
        ))
        // NFKC folds the full-width letters, and both sides are lowercased.
        assertEquals("a", KeywordDraftPolicy.reply("ＰＲＩＣＥ？", draft)?.id)
        // b (contains, 3) and c (endsWith, 3) both match; the tie goes to b, which is listed
        // first.
        assertEquals("b", KeywordDraftPolicy.reply("这个价格多少", draft)?.id)
        // a (priority 0) and c (priority 3) both match, so c wins.
        assertEquals("c", KeywordDraftPolicy.reply("price 多少", draft)?.id)
        // d needs an exact match, so text that only ends with its keyword gets no reply.
        assertNull(KeywordDraftPolicy.reply("什么时候发货", draft))
        assertEquals("d", KeywordDraftPolicy.reply("发货", draft)?.id)
        // e (startsWith, 9) beats b and c, both at 3.
        assertEquals("e", KeywordDraftPolicy.reply("包邮吗，价格多少", draft)?.id)
    }

    @Test
    fun rulesWithABlankKeywordPaddedTextOrARepeatedIdAreRefused() {
        // The cases are a blank keyword, a padded keyword, a repeated id, a regex match type and
        // 101 rules; each is refused when reply is called.
        listOf(listOf(rule("a", "")), listOf(rule("a", " 价格")), listOf(rule("a", "价格"), rule("a", "多少")),
            listOf(rule("a", "价格", "regex")), List(101) { rule("r$it", "词$it") }).forEach { rules ->
            assertThrows(IllegalArgumentException::class.java) { KeywordDraftPolicy.reply("价格", KeywordDraft(false, rules)) }
        }
    }
}
