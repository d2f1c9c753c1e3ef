/*
 * Checks that ApiClient.collection ends with a complete list when the stub library grows between
 * pages. Starting from 25 scripts, one more is added when offset 20 is asked for, and the read
 * must return all 26 with the new one last.
 */
package com.dorvinix.live

import com.dorvinix.live.stub.CoreRoutes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Test
    fun collectionReadsEveryPageAgainWhenTheLibraryChangesMidRead() {
        val service = startService()
        try {
            repeat(25) { service.addScript("讲稿 $it", "内容 $it") }
            // Another device adds a script while the second page is asked for.
            service.route("GET", "/v1/scripts") { request ->
                if (request.query["offset"] == "20" && service.scripts.size == 25) service.addScript("新讲稿", "新内容")
                CoreRoutes.page(service.scripts, request.query)
            }
            val read = ApiClient(LocalStore(RuntimeEnvironment.getApplication()).profile()).collection("scripts")
            assertEquals(26, read.getJSONArray("items").length())
            assertEquals("新讲稿", read.getJSONArray("items").getJSONObject(25).getString("title"))
            // Offsets 0 and 20 are each asked twice, before and after the growth. The route's size
            // test keeps the extra script to one.
            assertEquals(4, service.calls.count { it == "GET /v1/scripts" })
        } finally {
            service.stop()
        }
    }
}
