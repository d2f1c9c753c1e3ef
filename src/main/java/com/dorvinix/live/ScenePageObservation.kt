/*
 * Holds one page observation, checks its fields against fixed ranges and allowed values, and
 * converts it to and from a plain map. parse requires an exact key set, builds the object and runs
 * validate. body runs validate before emitting the map, so neither direction returns an unchecked
 * value. The optional roomId changes version, hashFields and the emitted map together.
 */
package com.dorvinix.live

data class ScenePageObservation(
    val captureId: String, val sequence: Long, val observedAt: Long,
    val platform: String = "douyin", val pageOrigin: String, val roomId: String? = null,
) {
    /**
     * version is 1 without a room id and 2 with one, matching whether roomId appears in hashFields
     * and body.
     */
    val version get() = if (roomId == null) 1 else 2
    fun validate() {
        roomId?.let { ScenePageRoomModels.requireRoom(it) }
        // sequence must lie in 1..1_000_000_000 and observedAt in 0..9_007_199_254_740_991;
        // platform must be the fixed value and pageOrigin one of two allowed origins. Every
        // failure raises the same error code.
        SceneProtocolModels.id(captureId); sceneRequire(sequence in 1L..1_000_000_000 && observedAt in 0L..9_007_199_254_740_991L && platform == "douyin" && pageOrigin in setOf("https://buyin.jinritemai.com", "https://buyin.douyinec.com"), "scene_comment_source_invalid")
    }
    val hashFields get() = listOf(captureId, sequence, observedAt, platform, pageOrigin) + listOfNotNull(roomId)
    fun body() = run { validate(); mapOf("captureId" to captureId, "sequence" to sequence, "observedAt" to observedAt, "platform" to platform, "pageOrigin" to pageOrigin) + (roomId?.let { mapOf("roomId" to it) } ?: emptyMap()) }
    companion object {
        fun parse(value: Any?) = run {
            val m = SceneProtocolModels.map(value)
            // Keys must match exactly, with roomId optional but a string when present, so an extra
            // or missing key fails before any field is read.
            sceneRequire(m.keys == setOf("captureId", "sequence", "observedAt", "platform", "pageOrigin") + (if (m.containsKey("roomId")) setOf("roomId") else emptySet()) && (!m.containsKey("roomId") || m["roomId"] is String), "scene_comment_source_invalid")
            // Only Int or Long pass, so a decoded double such as 3.0 or a numeric string is
            // rejected rather than converted.
            fun n(k: String): Long { val o = m[k]; sceneRequire(o is Int || o is Long, "scene_comment_source_invalid"); return (o as Number).toLong() }
            // validate runs right after construction, so the returned object has passed the same
            // checks that body applies.
            ScenePageObservation(m["captureId"] as? String ?: "", n("sequence"), n("observedAt"), m["platform"] as? String ?: "", m["pageOrigin"] as? String ?: "", m["roomId"] as? String).also { it.validate() }
        }
    }
}
