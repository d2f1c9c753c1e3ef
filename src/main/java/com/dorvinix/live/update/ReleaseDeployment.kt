/*
 * Validates and holds the trust settings for one Android release scope: product, channel, package
 * name, sequence and build floors, download hosts, signer value and signing keys. Every check runs
 * in init, and each failure passes a short code to bad. Hosts and keys are kept in unmodifiable
 * collections, and each DER key becomes a P-256 ECPublicKey.
 */
package com.dorvinix.live.update

import java.net.URI
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections

class ReleaseDeployment(
    productId: String,
    channel: String,
    packageName: String,
    spkiDerById: Map<String, ByteArray>,
    downloadHosts: Set<String>,
    signerSha256: String,
    minimumSequence: Long,
    minimumBuild: Long,
) {
    val productId: String
    val channel: String
    val packageName: String
    val minimumSequence: Long
    val minimumBuild: Long
    val signerSha256: String
    val downloadHosts: Set<String>
    val keys: Map<String, ECPublicKey>
    val scopeHash: String

    init {
        this.productId = productId
        this.channel = channel
        this.packageName = packageName
        this.minimumSequence = minimumSequence
        this.minimumBuild = minimumBuild
        this.signerSha256 = hash(signerSha256)
        // toSet copies the set before it is wrapped, so the caller's later changes don't leak in;
        // the checks below read this copy.
        this.downloadHosts = Collections.unmodifiableSet(downloadHosts.toSet())

        // The product must match exactly, and the channel must be stable or development. The
        // package name needs at least two dotted segments, each starting with a letter:
        // com.example passes, but example or com.1app fails.
        if (
            !(
                productId == "kirin-ai-live" &&
                    channel in setOf("stable", "development") &&
                    Regex("""[A-Za-z][A-Za-z0-9_]*(?:\.[A-Za-z][A-Za-z0-9_]*)+""").matches(packageName)
            )
        ) {
            bad("invalid_deployment")
        }
        // Both floors must lie in 1..Int.MAX_VALUE, so zero or negative values are rejected.
        if (
            minimumSequence !in (1..ReleaseLimits.MAX_BUILD) ||
                minimumBuild !in (1..ReleaseLimits.MAX_BUILD)
        ) {
            bad("invalid_deployment_floor")
        }
        // One to four keys and one to four distinct hosts.
        if (spkiDerById.size !in 1..4 || this.downloadHosts.size !in 1..4) {
            bad("invalid_deployment")
        }

        // Each host must be a bare lowercase DNS name that round-trips through URI parsing unchanged.
        for (host in this.downloadHosts) {
            // The regex admits only lowercase letters, digits and hyphens in at least two labels,
            // so a port, path, userinfo or uppercase letter fails here.
            if (
                host.length !in 3..253 || host.endsWith('.') ||
                !Regex("""[a-z0-9-]+(?:\.[a-z0-9-]+)+""").matches(host)
            ) {
                bad("invalid_download_host")
            }
            val uri =
                try {
                    URI("https://$host/")
                } catch (error: Exception) {
                    bad("invalid_download_host")
                }
            // Hosts that the regex allows but java.net.URI will not parse as a server hostname get
            // a null host and fail here; rawAuthority must also equal the bare host.
            if (uri.host != host || uri.rawAuthority != host) {
                bad("invalid_download_host")
            }
        }

        // Built once, outside the loop, as the reference every key is matched against.
        val parameters = AlgorithmParameters.getInstance("EC")
        parameters.init(ECGenParameterSpec("secp256r1"))
        val p256 = parameters.getParameterSpec(ECParameterSpec::class.java)

        this.keys =
            Collections.unmodifiableMap(
                buildMap {
                    for ((keyId, der) in spkiDerById) {
                        // Key ids are 1 to 48 letters, digits, underscores or hyphens, and DER
                        // blobs must be 1 to 4096 bytes.
                        if (
                            !Regex("""[A-Za-z0-9_-]{1,48}""").matches(keyId) ||
                            der.isEmpty() || der.size > 4096
                        ) {
                            bad("invalid_trusted_key")
                        }
                        // Parse failures and non-EC keys both become null and reach the same
                        // rejection; a copy of the bytes is parsed.
                        val key =
                            try {
                                KeyFactory.getInstance("EC")
                                    .generatePublic(X509EncodedKeySpec(der.copyOf())) as? ECPublicKey
                            } catch (error: Exception) {
                                null
                            } ?: bad("invalid_trusted_key")
                        // Only P-256 keys are accepted.
                        val actual = key.params
                        if (
                            actual.curve != p256.curve ||
                                actual.generator != p256.generator ||
                                actual.order != p256.order ||
                                actual.cofactor != p256.cofactor
                        ) {
                            bad("unsupported_signing_key")
                        }
                        // Reject non-canonical encodings of the key.
                        if (!key.encoded.contentEquals(der)) {
                            bad("invalid_trusted_key")
                        }
                        put(keyId, key)
                    }
                },
            )
        // Only product, platform, channel and package name feed this hash, so the floors, hosts,
        // signer and keys don't change it.
        scopeHash =
            digest(
                StrictReleaseJson.canonical(
                    linkedMapOf(
                        "productId" to this.productId,
                        "platform" to "android",
                        "channel" to this.channel,
                        "packageName" to this.packageName,
                    ),
                ),
            )
    }
}
