/*
 * Tests the release check with envelopes signed by a key pair made fresh for each test, which the
 * ReleaseDeployment trusts under the id test-key. One test fetches a release from the service
 * through NativeUpdateCheck and then finds it in the checkpoint file. The other feeds envelopes
 * straight to PersistentReleaseCheckpoint and checks that refused envelopes leave the stored
 * release unchanged.
 */
package com.dorvinix.live.update

import com.dorvinix.live.startService
import com.dorvinix.live.stub.UpdateRoutes
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReleaseCheckTest {
    /**
     * JUnit makes a new instance for each test, so each test signs with its own P-256 key. The
     * deployment holds that key's public half in X.509 encoding.
     */
    private val keys: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    /**
     * The same value is the deployment's signer and sits in the artifact's signerSha256 list, so
     * the signer check can pass.
     */
    private val signer = "ab".repeat(32)
    private val deployment = ReleaseDeployment(
        "kirin-ai-live", "stable", "com.dorvinix.live", mapOf("test-key" to keys.public.encoded),
        setOf("downloads.example.com"), signer, 1, 1,
    )
    private val now = System.currentTimeMillis() / 1000

    /**
     * Version and build follow the sequence: for example, sequence 4 gives version 1.0.4 and build
     * 40. The validity window runs from a minute before now to an hour after.
     */
    private fun release(sequence: Long) = linkedMapOf<String, Any?>(
        "productId" to "kirin-ai-live", "releaseId" to UUID.randomUUID().toString(),
        "sequence" to sequence, "version" to "1.0.$sequence", "build" to sequence * 10,
        "issuedAt" to now - 60, "expiresAt" to now + 3600, "minimumSystem" to 26, "notes" to "修复\t说明",
        "artifact" to mapOf(
            "kind" to "apk", "url" to "https://downloads.example.com/live.apk", "byteLength" to 1000,
            "sha256" to "cd".repeat(32), "packageName" to "com.dorvinix.live", "signerSha256" to listOf(signer),
        ),
    )

    private fun envelope(sequence: Long) = UpdateRoutes.envelope(keys.private, "test-key",
        release(sequence) + mapOf("schemaVersion" to 1, "platform" to "android", "channel" to "stable"))

    /**
     * Turns success into "passed" and either kind of refusal into its code, so outcomes compare as
     * strings.
     */
    private fun code(block: () -> Unit): String = try {
        block(); "passed"
    } catch (e: ReleaseValidationException) { e.code } catch (e: CheckpointException) { e.code }

    @Test
    fun releaseFromTheServiceIsVerifiedAndCommitted() {
        val service = startService()
        try {
            synchronized(service.lock) {
                UpdateRoutes.state(service).apply { key = keys.private; keyId = "test-key"; release.putAll(release(4)) }
            }
            val root = Files.createTempDirectory("cp")
            val check = NativeUpdateCheck.configured(root, deployment, UpdateEnvelopeTransport(service.endpoint, service.token, false),
                { System.currentTimeMillis() / 1000 }, { System.nanoTime() / 1_000_000 })
            check.bind("namespace", "epoch")
            val ticket = check.capture()
            val display = check.check(ticket)
            assertEquals("1.0.4" to 40L, display.version to display.build)
            assertTrue(check.displayCurrent(ticket, display))
            assertEquals(4L, decodeCheckpoint(Files.readAllBytes(root.resolve(deployment.scopeHash + ".json"))).sequence)
            check.close()
        } finally {
            service.stop()
        }
    }

    @Test
    fun tamperedOrOlderReleaseIsRefusedAndNothingIsWritten() {
        // The store's clock is fixed at now, the same base the release times use.
        val store = PersistentReleaseCheckpoint.configured(Files.createTempDirectory("cp"), mapOf("selected" to deployment), { now })
        store.select("selected")
        // The payload of release 3 under the signature made for release 2.
        val two = StrictReleaseJson.parse(envelope(2)) as Map<*, *>
        val three = StrictReleaseJson.parse(envelope(3)) as Map<*, *>
        val swapped = StrictReleaseJson.canonical(three + ("signature" to two["signature"]))
        assertEquals("bad_signature", code { store.verifyAndCommit(store.capture(), swapped) })
        // Nothing was committed, so read finds no release.
        assertNull(store.read(store.capture()))

        store.verifyAndCommit(store.capture(), envelope(3))
        assertEquals(3L, store.read(store.capture())?.sequence)
        assertEquals("release_rollback", code { store.verifyAndCommit(store.capture(), envelope(2)) })
        // Build 30 belongs to release 3, so the refused rollback left the checkpoint unchanged.
        assertEquals(30L, store.read(store.capture())?.build)
        // A signature field of 64 zero bytes on release 3's payload must still be refused as
        // bad_signature.
        val unsigned = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64))
        assertEquals("bad_signature", code { store.verifyAndCommit(store.capture(), StrictReleaseJson.canonical(three + ("signature" to unsigned))) })
    }
}
