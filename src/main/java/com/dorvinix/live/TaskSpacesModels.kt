/*
 * Validates decoded response maps for numbered task-space slots and turns them into TaskSpace
 * values. list checks the collection response and detail checks a single-slot response. Both
 * rebuild each slot through space, which parses the optional profile, binding and task parts and
 * checks the rules that tie them together. Any broken rule throws, mostly IllegalArgumentException
 * from require, while capability throws TaskSpacesUnsupported when the contract version is not 1.
 */
package com.dorvinix.live

import com.dorvinix.live.ServiceToolsModels.keys
import com.dorvinix.live.ServiceToolsModels.map
import com.dorvinix.live.ServiceToolsModels.number
import com.dorvinix.live.ServiceToolsModels.text

object TaskSpacesModels {
    /**
     * capability accepts a taskSpaceContractVersion only when it equals this value.
     */
    const val CONTRACT = 1
    const val NOTICE = "未授权规划位：不是平台登录账号；未验证多设备同时播放。这里只读规划资料，不绑定账号、不开播。"

    fun capability(m: Map<String, Any?>) {
        // An unreadable contract version counts as unsupported.
        val supported = runCatching {
            number(m["taskSpaceContractVersion"]) == CONTRACT.toLong()
        }.getOrDefault(false)
        if (!supported) throw TaskSpacesUnsupported()
    }

    fun account(m: Map<String, Any?>): Pair<String, String> {
        val tenant = text(m["tenantId"], 48)
        val role = text(m["role"], 16)
        require(role in setOf("owner", "operator", "viewer"))
        return tenant to role
    }

    /**
     * Accepts the collection only in a fixed 12-slot shape: limits must read exactly 12 positions
     * and 16 receipts per position, and the flags must say there is no platform connection and
     * that concurrent playback is unverified.
     */
    fun list(m: Map<String, Any?>): List<TaskSpace> {
        keys(
            m,
            "taskSpaceContractVersion",
            "limits",
            "items",
            "platformConnected",
            "deviceConcurrentPlayback"
        )
        capability(m)
        val limits = map(m["limits"])
        keys(limits, "positions", "receiptsPerPosition")
        require(
            number(limits["positions"]) == 12L &&
                number(limits["receiptsPerPosition"]) == 16L
        )
        require(m["platformConnected"] == false)
        require(m["deviceConcurrentPlayback"] == "not_verified")
        val raw = m["items"] as? List<*> ?: throw IllegalArgumentException("Failed requirement.")
        require(raw.size == 12)
        val items = raw.map { space(map(it)) }
        // Items must arrive in slot order, with positions reading exactly 1 to 12, so a list that
        // puts slot 2 before slot 1 fails even though both slots are present.
        require(items.map(TaskSpace::position) == (1..12).toList())
        // Saved ids must be unique; unsaved slots have null ids and are left out of the count, so
        // twelve empty slots pass.
        require(items.mapNotNull(TaskSpace::id).distinct().size == items.count { it.id != null })
        // No session may be bound to two slots: two bindings sharing one sessionId give 1 distinct
        // id against 2 bound slots and fail.
        require(items.mapNotNull { it.binding?.sessionId }.distinct().size == items.count { it.binding != null })
        return items
    }

    fun detail(m: Map<String, Any?>, expectedPosition: Int): TaskSpace {
        require(expectedPosition in 1..12)
        keys(m, "space")
        val item = space(map(m["space"]))
        require(item.position == expectedPosition)
        return item
    }

    fun space(m: Map<String, Any?>): TaskSpace {
        keys(m, "position", "id", "revision", "profile", "binding", "task", "authorization", "platformConnected")
        val position = number(m["position"], 1L, 12L).toInt()
        val revision = number(m["revision"])
        val id = m["id"]?.let(ServiceToolsModels::id)
        // An unsaved slot (revision 0) has no id, a saved one always has one.
        require((revision == 0L) == (id == null))
        val authorization = map(m["authorization"])
        keys(authorization, "status", "subject")
        // Every slot must report not_authorized with no subject, so an authorized slot is rejected
        // rather than shown.
        require(authorization["status"] == "not_authorized" && authorization["subject"] == null)
        require(m["platformConnected"] == false)
        val profile = m["profile"]?.let { raw ->
            val value = map(raw)
            keys(value, "alias", "platform")
            val alias = text(value["alias"], 80)
            // An alias with leading or trailing whitespace is rejected, not trimmed.
            require(alias == alias.trim())
            TaskSpaceProfile(alias, spacePlatform(value["platform"]))
        }
        val binding = m["binding"]?.let { raw ->
            val value = map(raw)
            keys(
                value,
                "sessionId",
                "contentRevision",
                "assignmentEpoch",
                "platform",
                "scriptId",
                "scriptRevision",
                "productId",
                "productRevision"
            )
            val platform = spacePlatform(value["platform"])
            // A binding on a slot with no profile fails, because a null profile platform never
            // equals the parsed platform.
            require(profile?.platform == platform)
            val productId = value["productId"]?.let(ServiceToolsModels::id)
            val productRevision = value["productRevision"]?.let { number(it, 1L) }
            // Product id and product revision come as a pair: both present or both absent.
            require((productId == null) == (productRevision == null))
            TaskSpaceBinding(
                ServiceToolsModels.id(value["sessionId"]),
                number(value["contentRevision"], 1L),
                ServiceToolsModels.id(value["assignmentEpoch"]),
                platform,
                ServiceToolsModels.id(value["scriptId"]),
                number(value["scriptRevision"], 1L),
                productId,
                productRevision
            )
        }
        val task = m["task"]?.let { raw ->
            require(binding != null)
            val value = map(raw)
            keys(value, "status", "bindingStatus", "currentContentRevision", "completed", "queued", "eventCount")
            val status = text(value["status"], 20)
            require(status in setOf("ready", "running", "paused", "stopped", "missing"))
            val bindingStatus = text(value["bindingStatus"], 24)
            require(bindingStatus in setOf("current", "content_changed", "session_missing"))
            val current = value["currentContentRevision"]?.let { number(it, 1L) }
            val completed = number(value["completed"])
            val queued = number(value["queued"])
            val events = number(value["eventCount"])
            // A missing task means a missing session, no current content revision and all counters
            // at zero. A current binding needs the live revision to equal the bound one: bound 3
            // with current 3 passes, but current 4 must be reported as content_changed.
            require((status == "missing") == (bindingStatus == "session_missing"))
            require((current == null) == (status == "missing"))
            require(status != "missing" || (completed == 0L && queued == 0L && events == 0L))
            require(bindingStatus != "current" || current == binding.contentRevision)
            TaskSpaceState(status, bindingStatus, current, completed, queued, events)
        }
        require((binding == null) == (task == null))
        // A revision-0 slot must be fully empty; since a task needs a binding, this also rules out
        // a task.
        require(revision > 0L || (profile == null && binding == null))
        return TaskSpace(position, id, revision, profile, binding, task)
    }

    private fun spacePlatform(value: Any?) = text(value, 40).also {
        require(it in Catalog.platforms)
    }
}
