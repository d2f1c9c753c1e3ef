/*
 * Checks copyJson, as a member and as a function: the copy is deep, so a nested change leaves the
 * original alone, and Int and Boolean values keep their Java types and do not become other number
 * types.
 */
package com.dorvinix.live

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonCopiesTest {
    @Test
    fun copyIsDeepAndKeepsNumberAndBooleanTypes() {
        val original = JSONObject().put("interaction", JSONObject().put("participation", JSONObject().put("enabled", false)))
            .put("pacing", JSONObject().put("gapSeconds", 3).put("fast", true))
        val copy = original.copyJson()
        copy.getJSONObject("interaction").getJSONObject("participation").put("enabled", true)
        assertEquals(false, original.getJSONObject("interaction").getJSONObject("participation").get("enabled"))
        // gapSeconds was put as an Int and is still an Int in the copy, not a Long or Double.
        assertTrue(copyJson(original).getJSONObject("pacing").get("gapSeconds") is Int)
        assertTrue(copy.getJSONObject("pacing").get("fast") is Boolean)
    }
}
