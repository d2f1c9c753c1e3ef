/*
 * Serialises a pending checkpoint transition as canonical JSON: scope hash, transaction id,
 * optional base, target and the raw envelope. The inner record is wrapped with a sha256 of its
 * canonical bytes. decode reverses this and rejects any input that is not byte-identical to what
 * encode would produce.
 */
package com.dorvinix.live.update

import java.util.Base64

internal class PendingRecord(
    val scope: String,
    val transactionId: String,
    val base: ReleaseCheckpoint?,
    val target: ReleaseCheckpoint,
    raw: ByteArray,
) {
    /**
     * A private copy, so later changes to the caller's array do not alter the record.
     */
    val envelope = raw.copyOf()

    fun encode(): ByteArray {
        val inner = linkedMapOf<String, Any?>(
            "schemaVersion" to 1L,
            "scopeHash" to scope,
            "transactionId" to transactionId,
            "base" to base?.let { StrictReleaseJson.parse(it.ownedBytes()) },
            "target" to StrictReleaseJson.parse(target.ownedBytes()),
            "envelope" to
                Base64.getUrlEncoder().withoutPadding().encodeToString(envelope),
        )
        // The digest covers only the canonical inner map; the outer map is canonicalised as well,
        // so decode can compare bytes exactly.
        return StrictReleaseJson.canonical(
            linkedMapOf(
                "record" to inner,
                "sha256" to digest(StrictReleaseJson.canonical(inner)),
            ),
        )
    }

    companion object {
        fun decode(raw: ByteArray): PendingRecord {
            val outer = StrictReleaseJson.objectFields(
                StrictReleaseJson.parse(raw, 64 * 1024),
                setOf("record", "sha256"),
            )
            val inner = StrictReleaseJson.objectFields(
                outer["record"],
                setOf(
                    "schemaVersion",
                    "scopeHash",
                    "transactionId",
                    "base",
                    "target",
                    "envelope",
                ),
            )
            // Three checks: schema version 1, digest match, and byte equality of the
            // re-canonicalised outer map with the input. Reordered keys or extra whitespace fail
            // even when the hash matches.
            if (inner["schemaVersion"] != 1L ||
                !hash(outer["sha256"]).contentEquals(digest(StrictReleaseJson.canonical(inner))) ||
                !StrictReleaseJson.canonical(outer).contentEquals(raw)
            ) checkpointBad("checkpoint_corrupt")
            val scope = hash(inner["scopeHash"])
            val transaction = (inner["transactionId"] as? String)
                ?.takeIf { it.matches(Regex("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}")) }
                ?: checkpointBad("checkpoint_corrupt")
            // A JSON null base decodes to a null base.
            val base = inner["base"]?.let {
                ReleaseCheckpoint.readOwnedBytes(StrictReleaseJson.canonical(it))
            }
            val target = ReleaseCheckpoint.readOwnedBytes(
                StrictReleaseJson.canonical(inner["target"]),
            )
            return PendingRecord(
                scope,
                transaction,
                base,
                target,
                b64(inner["envelope"], ReleaseLimits.ENVELOPE),
            )
        }
    }
}
