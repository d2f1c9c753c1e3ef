/*
 * Converts loosely typed maps into popup plan, preview, attempt and status records, rejecting any
 * input that breaks a rule by throwing IllegalArgumentException from require. status builds on the
 * others: it parses the optional plan and preview together, checks that the preview describes the
 * plan's next product, then parses the attempt list and checks that the connection state and
 * verification mode agree. Key checks and field parsing are handed to ServiceToolsModels through
 * the alias m, and these objects keep no state between calls.
 */
package com.dorvinix.live

object ProductPopupModels {
    private val m = ServiceToolsModels

    private fun product(v: Any?): PopupProduct {
        val map = m.map(v)
        m.keys(map, "productId", "revision")
        return PopupProduct(m.id(map["productId"]), m.number(map["revision"], 1))
    }

    fun plan(v: Any?): PopupPlan {
        val map = m.map(v)
        m.keys(
            map, "id", "revision", "sessionId", "contentRevision", "platform", "products", "order",
            "intervalSeconds", "confirmed", "status", "reason", "generation", "nextIndex",
            "nextEligibleAt", "lastRequestId", "lastRequestHash"
        )
        val rawProducts = map["products"]
        // The plan must hold between 1 and 20 products, so an empty list or a non-list value fails
        // here.
        require(rawProducts is List<*> && rawProducts.size in 1..20)
        val products = rawProducts.map(::product)
        // Duplicate product ids are rejected: products p1 and p1 give a set of size 1 against a
        // list of size 2.
        require(products.map { it.productId }.toSet().size == products.size)
        val order = m.text(map["order"]); require(order in setOf("sequence", "random"))
        val status = m.text(map["status"]); require(status in setOf("enabled", "disabled", "held"))
        val confirmed = m.bool(map["confirmed"])
        // An enabled plan must be confirmed, so status "enabled" with confirmed false throws,
        // while "held" or "disabled" may be unconfirmed.
        require(status != "enabled" || confirmed)
        return PopupPlan(
            m.id(map["id"]), m.number(map["revision"], 1), m.id(map["sessionId"]), m.number(map["contentRevision"], 1),
            m.text(map["platform"], 40), products, order, m.number(map["intervalSeconds"], 30, 3600).toInt(),
            confirmed, status, m.reason(map["reason"]), m.id(map["generation"]),
            m.number(map["nextIndex"], 0, products.size - 1L).toInt(), m.number(map["nextEligibleAt"]),
            m.id(map["lastRequestId"]), m.hash(map["lastRequestHash"])
        )
    }

    private fun preview(v: Any?): PopupPreview {
        val map = m.map(v)
        m.keys(
            map, "planId", "planRevision", "sessionId", "contentRevision", "platform",
            "productId", "revision", "eligible", "nextEligibleAt"
        )
        return PopupPreview(
            m.id(map["planId"]), m.number(map["planRevision"], 1), m.id(map["sessionId"]),
            m.number(map["contentRevision"], 1), m.text(map["platform"], 40), m.id(map["productId"]),
            m.number(map["revision"], 1), m.bool(map["eligible"]), m.number(map["nextEligibleAt"])
        )
    }

    fun attempt(v: Any?): PopupAttempt {
        val map = m.map(v)
        m.keys(
            map, "id", "requestHash", "planId", "planRevision", "generation", "sessionId",
            "contentRevision", "platform", "productId", "productRevision", "roomId", "connectionEpoch",
            "bindingId", "remoteProductId", "verificationMode", "dispatchedAt", "status", "reason",
            "proof", "audienceVisibility"
        )
        // The results of these calls are discarded, so they run only for the checks m performs on
        // each field.
        val id = m.id(map["id"]); m.hash(map["requestHash"]); m.id(map["planId"]); m.number(map["planRevision"], 1)
        m.id(map["generation"]); val session = m.id(map["sessionId"]); m.number(map["contentRevision"], 1)
        m.text(map["platform"], 40); val product = m.id(map["productId"]); m.number(map["productRevision"], 1)
        listOf("roomId", "connectionEpoch", "bindingId", "remoteProductId").forEach { m.text(map[it], 160) }
        val mode = m.text(map["verificationMode"]); require(mode in setOf("fixture", "official"))
        val dispatched = m.number(map["dispatchedAt"], 1)
        val status = m.text(map["status"])
        require(status in setOf("in_flight", "unknown", "not_sent", "platform_confirmed"))
        val visibility = map["audienceVisibility"]
        require(visibility == "not_verified")
        // The proof is parsed as a map only when the key holds a value, which leaves it null
        // otherwise.
        val proof = map["proof"]?.let(m::map)
        // A proof is required exactly when the platform confirmed the attempt, and must match the attempt
        if (status == "platform_confirmed") {
            require(proof != null)
            m.keys(
                proof, "id", "sessionId", "contentRevision", "platform", "productId", "productRevision",
                "roomId", "connectionEpoch", "bindingId", "remoteProductId", "verificationMode",
                "dispatchedAt", "receiptId", "verifiedAt"
            )
            // These fields are compared as raw values, so the proof must repeat the attempt's
            // values exactly.
            listOf(
                "id", "sessionId", "platform", "productId", "roomId",
                "connectionEpoch", "bindingId", "remoteProductId", "verificationMode"
            ).forEach { require(proof[it] == map[it]) }
            // Numeric fields go through m.number on both sides before comparison instead of being
            // compared as raw values.
            listOf("contentRevision", "productRevision", "dispatchedAt").forEach {
                require(m.number(proof[it], 1) == m.number(map[it], 1))
            }
            // dispatchedAt is passed as the lower argument for verifiedAt, which ties the
            // verification time to the dispatch time.
            m.text(proof["receiptId"], 160); m.number(proof["verifiedAt"], dispatched)
        } else require(proof == null)
        // Only a subset of the validated fields is kept in the returned record.
        return PopupAttempt(id, status, mode, m.reason(map["reason"]), product, session)
    }

    fun status(raw: Map<String, Any?>): PopupStatus {
        m.keys(
            raw, "productPopupContractVersion", "plan", "preview", "attempts",
            "transportInFlight", "connection", "verificationMode", "audienceVisibility"
        )
        // Only contract version 1 is accepted, and audience visibility must be reported as not
        // verified.
        require(
            m.number(raw["productPopupContractVersion"]) == 1L &&
                raw["audienceVisibility"] == "not_verified"
        )
        val plan = raw["plan"]?.let(::plan)
        val preview = raw["preview"]?.let(::preview)
        // A plan and a preview must both be present or both be absent.
        require((plan == null) == (preview == null))
        if (plan != null && preview != null) {
            // The preview must describe the product at nextIndex: with nextIndex 2 it must match
            // products[2] by id and revision.
            val expected = plan.products[plan.nextIndex]
            require(
                preview.planId == plan.id && preview.planRevision == plan.revision &&
                    preview.sessionId == plan.sessionId &&
                    preview.contentRevision == plan.contentRevision && preview.platform == plan.platform &&
                    preview.productId == expected.productId && preview.revision == expected.revision &&
                    preview.nextEligibleAt == plan.nextEligibleAt
            )
            // An eligible preview is allowed only when the plan is enabled.
            require(!preview.eligible || plan.status == "enabled")
        }
        val rawAttempts = raw["attempts"]
        // An empty list is allowed, but more than 128 attempts fails.
        require(rawAttempts is List<*> && rawAttempts.size <= 128)
        val attempts = rawAttempts.map(::attempt)
        // Attempt ids must be unique across the list.
        require(attempts.map { it.id }.toSet().size == attempts.size)
        val connection = m.text(raw["connection"]); require(connection in setOf("not_connected", "requires_current_scene_verification"))
        val mode = m.text(raw["verificationMode"]); require(mode in setOf("none", "fixture", "official"))
        // Mode "none" goes with "not_connected" and with nothing else, so
        // "requires_current_scene_verification" with mode "none" throws, and so does
        // "not_connected" with "fixture".
        require((mode == "none") == (connection == "not_connected"))
        return PopupStatus(connection, mode, plan, preview, attempts, m.bool(raw["transportInFlight"]))
    }
}
