/*
 * Hashes the UTF-8 bytes of the endpoint string that validateEndpoint returns.
 */
package com.dorvinix.live

object LibraryWriteEndpoint {
    fun hash(endpoint: String): String =
        ServiceToolsModels.sha(Catalog.validateEndpoint(endpoint, false).toByteArray(Charsets.UTF_8))
}
