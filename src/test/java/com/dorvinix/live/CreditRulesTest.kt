/*
 * Unit checks for card codes, journal keys and the API client. CreditCode.take keeps a valid
 * code's characters exactly as typed; an invalid code is refused with credit_code_invalid and the
 * caller's array is zeroed. AndroidCreditKeys never creates keys while a journal file exists in
 * its root. CreditRedemptionApi refuses a redeem POST before it opens any connection.
 */
package com.dorvinix.live

import com.dorvinix.live.stub.AndroidKeyStoreStandIn
import java.io.File
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CreditRulesTest {
    /**
     * Runs the block and returns the code of the CreditIssue it throws, or "none"; any other
     * exception escapes and fails the test.
     */
    private fun issue(block: () -> Unit): String =
        try { block(); "none" } catch (e: CreditIssue) { e.code }

    @Test
    fun cardCodeIsTakenUnchangedOrRefusedAndWiped() {
        // Mixed case passes through unchanged, so the JSON body holds the code exactly as it was
        // typed.
        CreditCode.take("Kirin-7q2M-88xd".toCharArray()).use { code ->
            val body = code.requestBody("0b6f3a52-8e7c-4d7e-9a51-2f9c1f0e4b11")
            assertEquals("""{"requestId":"0b6f3a52-8e7c-4d7e-9a51-2f9c1f0e4b11","code":"Kirin-7q2M-88xd"}""", String(body))
        }
        for (bad in listOf(" KIRIN-7Q2M", "KIRIN--7Q2M", "KIRIN-7Q2M-", "SHORT12", "KIRIN\"7Q2M", "卡密卡密卡密卡密")) {
            val chars = bad.toCharArray()
            assertEquals(bad, "credit_code_invalid", issue { CreditCode.take(chars) })
            // Each refused input is overwritten with NUL characters in the caller's own array.
            assertTrue(chars.all { it == '\u0000' })
        }
        val closed = CreditCode.take("KIRIN-7Q2M-88XD".toCharArray()).also { it.close() }
        // After close the code refuses to hand out its bytes, with the same issue code as bad
        // input.
        assertEquals("credit_code_invalid", issue { closed.withBytes { } })
    }

    @Test
    fun journalKeysAreNeverMadeOverExistingRecords() {
        // Installs the test AndroidKeyStore provider, so KeyStore.getInstance("AndroidKeyStore")
        // works under Robolectric.
        AndroidKeyStoreStandIn.install()
        val root = File(RuntimeEnvironment.getApplication().filesDir, "credit-redemption").apply { mkdirs() }
        // An empty root with no keys: cryptoExisting refuses instead of creating keys.
        assertEquals("credit_journal_key_unavailable", issue { AndroidCreditKeys(root).cryptoExisting() })
        // With a journal file present and no keys, neither call makes keys.
        File(root, "ci2_${"a".repeat(32)}_${"b".repeat(64)}.bin").writeBytes(ByteArray(28))
        val crypto = AndroidCreditKeys(root).crypto()
        // crypto() itself returns, but seal refuses, and the alias checked below stays absent.
        assertEquals("credit_journal_key_unavailable", issue { crypto.seal("scope", byteArrayOf(1)) })
        assertEquals(false, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("kirin_credit_journal_v3_aes"))
        // An empty root gets keys at first use, and they stay shared by every root.
        File(root, "ci2_${"a".repeat(32)}_${"b".repeat(64)}.bin").delete()
        val sealed = AndroidCreditKeys(root).crypto().seal("scope", byteArrayOf(1, 2))
        // A different root reuses the same keystore aliases, so cryptoExisting finds them and
        // opens what the first root sealed.
        val other = AndroidCreditKeys(File(root.parentFile, "rehearsal-speech-journal")).cryptoExisting()
        assertEquals(listOf<Byte>(1, 2), other.open("scope", sealed).toList())
    }

    @Test
    fun legacyContractsMayOnlyRead() {
        var opened = 0
        // The opener counts connections; the zero below shows the refusal came before any network
        // use.
        val api = CreditRedemptionApi("https://localhost", "token", { opened++; it.openConnection() as java.net.HttpURLConnection })
        val body = """{"requestId":"0b6f3a52-8e7c-4d7e-9a51-2f9c1f0e4b11","code":"KIRIN-7Q2M"}""".toByteArray()
        assertEquals("credit_authorization_epoch_required", issue { api.json("/v1/credits/redeem", "POST", body) })
        assertEquals(0, opened)
    }
}
