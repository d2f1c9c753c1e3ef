/*
 * Checks a decoded map-shaped response page and turns it into a TaskCandidatePage. parse checks
 * the top-level envelope first, then the snapshot string and the optional next offset, then each
 * item, and finally that session ids are unique. Every failed check raises or passes the single
 * code task_candidates_invalid, so a caller cannot tell which rule failed.
 */
package com.dorvinix.live

object TaskCandidateModels {
    fun parse(v: Map<String, Any?>): TaskCandidatePage {
        // The keys must match these five exactly, the contract version must be 1, and
        // platformConnected must be literally false, so a missing, null or true value is rejected.
        creditRequire(v.keys == setOf("taskSpaceCandidateContractVersion", "items", "nextOffset", "snapshot", "platformConnected") && ServiceToolsModels.number(v["taskSpaceCandidateContractVersion"]) == 1L && v["platformConnected"] == false, "task_candidates_invalid")
        val snapshot = v["snapshot"] as? String ?: throw CreditIssue("task_candidates_invalid")
        CreditRedemptionModels.hash(snapshot)
        // A null nextOffset means no next page; any other value goes through number with 50 and
        // 1000 and must be a multiple of 50, so 100 is accepted and 75 is rejected.
        val next = v["nextOffset"]?.let { val n = ServiceToolsModels.number(it, 50L, 1000L).toInt(); creditRequire(n % 50 == 0, "task_candidates_invalid"); n }
        val rawItems = v["items"]
        // A page holds at most 50 items, the same step that nextOffset moves by.
        creditRequire(rawItems is List<*> && rawItems.size <= 50, "task_candidates_invalid")
        // Each item must carry exactly these nine keys; the wire key contentRevision becomes the
        // revision field.
        val items = (rawItems as List<*>).map { GeneralizationDemoModels.map(it).also { m -> creditRequire(m.keys == setOf("sessionId","contentRevision","platform","scriptId","scriptRevision","productId","productRevision","title","status"), "task_candidates_invalid") }.let { m ->
            val platform = m["platform"] as? String ?: throw CreditIssue("task_candidates_invalid"); creditRequire(Catalog.platforms.containsKey(platform), "task_candidates_invalid")
            val status = m["status"] as? String ?: throw CreditIssue("task_candidates_invalid"); creditRequire(status in setOf("ready","paused"), "task_candidates_invalid")
            val title = m["title"] as? String ?: throw CreditIssue("task_candidates_invalid"); creditRequire(title.length <= 200 && ServiceToolsModels.validUnicode(title), "task_candidates_invalid")
            // Product id and revision must come as a pair, so an id without a revision is
            // rejected.
            val product = m["productId"]?.let { ServiceToolsModels.id(it) }; val productRevision = m["productRevision"]?.let { ServiceToolsModels.number(it, 1L) }; creditRequire((product == null) == (productRevision == null), "task_candidates_invalid")
            TaskCandidate(ServiceToolsModels.id(m["sessionId"]), ServiceToolsModels.number(m["contentRevision"], 1L), platform, ServiceToolsModels.id(m["scriptId"]), ServiceToolsModels.number(m["scriptRevision"], 1L), product, productRevision, title, status)
        } }
        // Duplicate sessionIds anywhere in the page reject the whole page.
        creditRequire(items.map { it.sessionId }.distinct().size == items.size, "task_candidates_invalid")
        return TaskCandidatePage(items, next, snapshot)
    }
}
