/*
 * Verifies a signed Android release envelope and, on success, returns a VerifiedRelease handle.
 * verify first checks the clock against the in-memory high water mark and the optional durable
 * checkpoint. It then checks the envelope's encoding and its ECDSA signature before it trusts any
 * payload field. Next it validates the payload's scope, its fields, the download URL and the
 * pinned signer, and it checks freshness against the latest trusted time. Deployment floors and
 * rollback rules come last, and the issued handle carries a new checkpoint. Both public methods
 * are synchronized, because they share highWater and the issued map.
 */
package com.dorvinix.live.update

import java.math.BigInteger
import java.net.URI
import java.security.Signature
import java.util.WeakHashMap

/**
 * A single instance owns update trust: monotonic time, rollback state, the
 * deployment floor, and the exact pinned signer.
 *
 * A verifier may authorize only a VerifiedRelease it alone issued. The manifest
 * key id selects among the deployment's keys, but it is never trusted by itself.
 */
class ReleaseVerifier private constructor(
    private val deployment: ReleaseDeployment,
    private val clock: () -> Long,
    private val checkpoint: () -> ReleaseCheckpoint?,
) {
    /**
     * Latest clock reading accepted by this instance, starting at 0; a reading may fall at most
     * 300 below it.
     */
    private var highWater = 0L
    /**
     * Weak keys let unreferenced handles drop out, while any handle a caller still holds stays
     * recognizable to owns.
     */
    private val issued = WeakHashMap<VerifiedRelease, Boolean>()

    /**
     * Returns true only for handles this instance returned and registered at the end of verify.
     */
    @Synchronized
    fun owns(handle: VerifiedRelease): Boolean = issued[handle] == true

    @Synchronized
    fun verify(envelopeBytes: ByteArray): VerifiedRelease {
        if (envelopeBytes.isEmpty() || envelopeBytes.size > ReleaseLimits.ENVELOPE) bad("envelope_size")
        // The private copy means a caller mutating its array afterwards cannot change the bytes
        // checked here or the raw bytes stored in the handle.
        val bytes = envelopeBytes.copyOf()

        val now = integer(clock(), 1, ReleaseLimits.MAX_SAFE_INTEGER)
        // Allows 300 units of backward drift; for example, with highWater 1000 a reading of 700 is
        // rejected and 700 or later passes.
        if (now < highWater - 300) {
            bad("clock_moved_backwards")
        }
        highWater = maxOf(highWater, now)

        // A checkpoint from another deployment scope is refused rather than ignored.
        val durable = checkpoint()
        if (durable != null) {
            if (durable.scopeHash != deployment.scopeHash) bad("checkpoint_scope_mismatch")
            if (now < durable.checkedAt - 300) {
                bad("clock_moved_backwards")
            }
        }
        // Uses the latest time seen so far: with highWater 1000 and checkedAt 1200, evidence is
        // 1200 even when now is 950.
        val evidence = maxOf(highWater, durable?.checkedAt ?: 0L)

        val envelope = StrictReleaseJson.objectFields(
            StrictReleaseJson.parse(bytes),
            setOf("format", "keyId", "payload", "signature"),
        )
        if (envelope["format"] != "kirin-release-v1") bad("invalid_format")
        val payloadBytes = b64(envelope["payload"], ReleaseLimits.PAYLOAD)
        // An upper bound of 80 bytes leaves room for a DER ECDSA signature, which validateDer
        // further restricts to 72.
        val signature = b64(envelope["signature"], 80)

        val keyId = (envelope["keyId"] as? String)?.takeIf {
            it.matches("[A-Za-z0-9_-]{1,48}".toRegex())
        } ?: bad("invalid_key_id")
        // Reject envelopes whose bytes differ from the canonical encoding.
        if (!bytes.contentEquals(StrictReleaseJson.canonical(envelope))) {
            bad("noncanonical_envelope")
        }
        val publicKey = deployment.keys[keyId] ?: bad("unknown_signing_key")
        // Malformed or out-of-range signatures are rejected before the provider sees them.
        validateDer(signature, publicKey.params.order)
        val signedMessage = (
            "KIRIN-RELEASE-V1\n" + keyId + "\n"
        ).toByteArray(Charsets.US_ASCII)
        // Any provider exception counts as a failed signature.
        val authentic = try {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(signedMessage)
                update(payloadBytes)
            }.verify(signature)
        } catch (_: Exception) {
            false
        }
        if (!authentic) bad("bad_signature")

        val payload = StrictReleaseJson.objectFields(
            StrictReleaseJson.parse(payloadBytes, ReleaseLimits.PAYLOAD),
            setOf(
                "schemaVersion", "productId", "platform", "channel", "releaseId",
                "sequence", "version", "build", "issuedAt", "expiresAt",
                "minimumSystem", "notes", "artifact",
            ),
        )
        // Payload fields are trusted only from here on, because the signature has already passed.
        val baseline = payload["schemaVersion"] == 1L &&
            payload["productId"] == deployment.productId &&
            payload["platform"] == "android" &&
            payload["channel"] == deployment.channel
        if (!baseline) bad("release_scope_mismatch")

        val releaseId = (payload["releaseId"] as? String).takeIf {
            it?.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}".toRegex()) == true
        } ?: bad("invalid_release_id")
        val sequence = integer(payload["sequence"], 1, ReleaseLimits.MAX_BUILD)
        val build = integer(payload["build"], 1, ReleaseLimits.MAX_BUILD)
        val issuedAt = integer(payload["issuedAt"], 1, ReleaseLimits.MAX_SAFE_INTEGER)
        // Expiry must come strictly after issuedAt and at most 2,592,000 later, which is 30 days
        // when the clock counts seconds.
        val expiresAt = integer(payload["expiresAt"], issuedAt + 1, issuedAt + 2_592_000)
        val version = text(payload["version"], 1, 32)
        if (!version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-[a-zA-Z0-9.-]+)?"))) {
            bad("invalid_version")
        }
        // Notes may contain tabs and line breaks, but no other control characters.
        val notes = (payload["notes"] as? String)?.takeIf {
            wellFormed(it) && it.length <= 4000 &&
                it.none { ch -> ch.code < 0x20 && ch != '\t' && ch != '\n' && ch != '\r' || ch.code == 0x7f }
        } ?: bad("invalid_notes")
        // The range 26..200 keeps the toInt conversion lossless.
        val minimumSystem = integer(
            payload["minimumSystem"],
            26,
            200,
        ).toInt()
        val artifact = StrictReleaseJson.objectFields(
            payload["artifact"],
            setOf("kind", "url", "byteLength", "sha256", "packageName", "signerSha256"),
        )
        if (
            artifact["kind"] != "apk" ||
            artifact["packageName"] != deployment.packageName
        ) {
            bad("artifact_scope_mismatch")
        }
        val downloadUrl = allowedUrl(artifact["url"])
        val byteLength = integer(
            artifact["byteLength"],
            1,
            ReleaseLimits.MAX_APK_BYTES,
        )
        val sha256 = hash(artifact["sha256"])
        // Exactly one signer digest is accepted; a missing value, a non-list value or several
        // entries all fail with the same code.
        val embeddedSigners = artifact["signerSha256"] as? List<*> ?: bad("unsupported_signer_rotation")
        if (embeddedSigners.size != 1) bad("unsupported_signer_rotation")
        val signerSha256 = hash(embeddedSigners.single())
        if (signerSha256 != deployment.signerSha256) bad("signer_not_pinned")

        // A canonical payload gives each release a single byte form, so payloadSha256 stays stable
        // for rollback comparison.
        if (!payloadBytes.contentEquals(StrictReleaseJson.canonical(payload))) {
            bad("noncanonical_payload")
        }
        val payloadSha256 = digest(payloadBytes)
        // A release may be issued up to 300 past evidence; with evidence 1200, issuedAt 1501 is
        // rejected, and expiresAt 1200 is already expired.
        if (issuedAt > evidence + 300 || expiresAt <= evidence) {
            bad("expired_or_future_release")
        }
        if (sequence < deployment.minimumSequence || build < deployment.minimumBuild) {
            bad("release_below_deployment_floor")
        }
        // The same sequence passes only with an identical payload hash, so re-verifying the same
        // release succeeds, while a lower build with a higher sequence still fails.
        if (
            durable != null && (
                sequence < durable.sequence ||
                    build < durable.build ||
                    (sequence == durable.sequence && payloadSha256 != durable.payloadHash)
                )
        ) {
            bad("release_rollback")
        }

        val summary = AndroidReleaseSummary(
            releaseId,
            sequence,
            version,
            build,
            issuedAt,
            expiresAt,
            minimumSystem,
            notes,
            downloadUrl,
            byteLength,
            sha256,
            deployment.packageName,
            signerSha256,
        )
        // The checkpoint records evidence as checkedAt, so later verifications are measured
        // against this time.
        return VerifiedRelease.issue(
            summary = summary,
            payloadHash = payloadSha256,
            checkpoint = ReleaseCheckpoint(
                scopeHash = deployment.scopeHash,
                sequence = sequence,
                build = build,
                payloadHash = payloadSha256,
                checkedAt = evidence,
            ),
            raw = bytes,
        ).also { issued[it] = true }
    }

    /**
     * Accepts only plain https URLs on an allowed host, with no user info, port, query or
     * fragment, and with a path ending in .apk.
     */
    private fun allowedUrl(value: Any?): String {
        val raw = text(value, 10, 2048)
        val url = try {
            URI(raw)
        } catch (_: Exception) {
            bad("invalid_url")
        }
        // An opaque URI has no raw path, and an empty path is also refused; the path splits on '/'
        // for the dot-segment check.
        val parsedPathSegments = (url.rawPath ?: bad("untrusted_url"))
            .takeIf { it.isNotEmpty() }
            ?.split('/')
            ?: bad("untrusted_url")
        // Requiring the raw authority to equal the host excludes user info and explicit ports,
        // even an empty port.
        val trusted = url.scheme == "https" &&
            url.rawUserInfo == null &&
            url.port == -1 &&
            url.rawQuery == null &&
            url.rawFragment == null &&
            deployment.downloadHosts.contains(url.host) &&
            url.rawAuthority == url.host &&
            raw.all { it.code in 0x21..0x7e } &&
            '\\' !in raw &&
            parsedPathSegments.none { it == "." || it == ".." }
        if (!trusted) bad("untrusted_url")
        // Percent-encoded slash, backslash and dot are refused anywhere, so traversal cannot hide
        // behind encoding.
        if (!(url.rawPath ?: "").endsWith(".apk") ||
            Regex("%2f|%5c|%2e", RegexOption.IGNORE_CASE).containsMatchIn(raw)
        ) {
            bad("invalid_apk_url")
        }
        return raw
    }

    /**
     * Requires strict DER: a SEQUENCE with a one-byte length, then two positive minimal INTEGERs,
     * each nonzero and below the curve order, and no trailing bytes.
     */
    private fun validateDer(signature: ByteArray, order: BigInteger) {
        if (signature.size !in 8..72 || signature[0].toInt() != 0x30 ||
            signature[1].toInt() and 0xff != signature.size - 2
        ) bad("bad_signature")
        var offset = 2
        repeat(2) {
            if (offset + 2 > signature.size || signature[offset++].toInt() != 0x02) {
                bad("bad_signature")
            }
            val length = signature[offset++].toInt() and 0xff
            // Each INTEGER may span 1..33 bytes, and its high bit must be clear; a leading zero is
            // allowed only when the next byte has its high bit set.
            if (length !in 1..33 || offset + length > signature.size ||
                (signature[offset].toInt() and 0x80) != 0 ||
                length > 1 && signature[offset].toInt() == 0 &&
                (signature[offset + 1].toInt() and 0x80) == 0
            ) {
                bad("bad_signature")
            }
            val scalar = BigInteger(1, signature.copyOfRange(offset, offset + length))
            if (scalar.signum() == 0 || scalar >= order) {
                bad("bad_signature")
            }
            offset += length
        }
        if (offset != signature.size) bad("bad_signature")
    }

    companion object {
        /**
         * Reads wall time in whole seconds, supplies no durable checkpoint, and throws
         * update_not_configured when there is no policy.
         */
        fun fromShippedDeployment(): ReleaseVerifier = ReleaseVerifier(
            ShippedUpdateDeployment.policy() ?: bad("update_not_configured"),
            { System.currentTimeMillis() / 1000 },
            { null },
        )

        /**
         * Lets callers inject the deployment, the clock and the checkpoint source; by default
         * there is no checkpoint.
         */
        internal fun configured(
            deployment: ReleaseDeployment,
            clock: () -> Long,
            checkpoint: () -> ReleaseCheckpoint? = { null },
        ) = ReleaseVerifier(deployment, clock, checkpoint)
    }
}
