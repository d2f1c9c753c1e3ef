/*
 * Checks how Catalog normalises endpoints, how connection namespaces follow them and when a stored
 * token may be reused.
 */
package com.dorvinix.live

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Test
    fun endpointIsNormalisedAndNamespacesFollowIt() {
        val endpoint = Catalog.validateEndpoint(" https://Service.Example:443/ ", debug = false)
        assertEquals("https://service.example", endpoint)
        assertEquals(ConnectionProfile(endpoint, "t").namespace, ConnectionProfile("https://service.example", "t").namespace)
        assertNotEquals(ConnectionProfile(endpoint, "t").namespace, ConnectionProfile(endpoint, "u").namespace)
        // The namespace depends on the token as well as the endpoint, and has 20 characters.
        assertEquals(20, ConnectionProfile(endpoint, "t").namespace.length)
    }

    @Test
    fun releaseRefusesPlainHttpAndPaths() {
        assertThrows(IllegalArgumentException::class.java) { Catalog.validateEndpoint("http://service.example", false) }
        // With debug true, plain http with an explicit port is accepted and returned unchanged.
        assertEquals("http://service.example:8080", Catalog.validateEndpoint("http://service.example:8080", true))
        assertThrows(IllegalArgumentException::class.java) { Catalog.validateEndpoint("https://service.example/v1", false) }
    }

    @Test
    fun storedTokenIsNeverSentToAnotherEndpoint() {
        // The endpoints match once normalised, so a blank new token keeps the stored one.
        assertEquals("old", Catalog.tokenForEndpoint("https://a.example", "https://A.example/", "old", " "))
        assertEquals("new", Catalog.tokenForEndpoint("https://a.example", "https://b.example", "old", "new"))
        assertThrows(IllegalArgumentException::class.java) {
            // For a different endpoint, an empty new token is refused instead of falling back to
            // the old one.
            Catalog.tokenForEndpoint("https://a.example", "https://b.example", "old", "")
        }
    }
}
