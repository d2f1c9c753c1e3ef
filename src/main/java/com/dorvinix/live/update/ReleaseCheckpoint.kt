/*
 * Holds one validated checkpoint value and converts it to and from canonical JSON. The init block
 * range-checks every field, so values built through the internal constructor and through
 * readOwnedBytes face the same checks.
 */
package com.dorvinix.live.update

data class ReleaseCheckpoint internal constructor(
    val scopeHash: String,
    val sequence: Long,
    val build: Long,
    val payloadHash: String,
    val checkedAt: Long,
) {
    init {
        hash(scopeHash); hash(payloadHash)
        integer(sequence, 1, ReleaseLimits.MAX_BUILD)
        integer(build, 1, ReleaseLimits.MAX_BUILD)
        integer(checkedAt, 1, ReleaseLimits.MAX_SAFE_INTEGER)
    }

    // Canonical JSON bytes of this checkpoint; public callers see accessors only.
    internal fun ownedBytes(): ByteArray = StrictReleaseJson.canonical(mapOf("scopeHash" to scopeHash, "sequence" to sequence, "build" to build, "payloadHash" to payloadHash, "checkedAt" to checkedAt))
    /**
     * Parses at most 1024 bytes, reads the five named fields through objectFields and validates
     * each before the constructor's init checks run again.
     */
    companion object { fun readOwnedBytes(raw: ByteArray): ReleaseCheckpoint { val map = StrictReleaseJson.objectFields(StrictReleaseJson.parse(raw, 1024), setOf("scopeHash", "sequence", "build", "payloadHash", "checkedAt")); return ReleaseCheckpoint(hash(map["scopeHash"]), integer(map["sequence"], 1, ReleaseLimits.MAX_BUILD), integer(map["build"], 1, ReleaseLimits.MAX_BUILD), hash(map["payloadHash"]), integer(map["checkedAt"], 1, ReleaseLimits.MAX_SAFE_INTEGER)) } }
}
