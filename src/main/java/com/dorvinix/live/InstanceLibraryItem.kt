/*
 * Defines the two item shapes a library page can hold, scripts and products, each keyed by an id
 * and a revision; a script carries an optional productId.
 */
package com.dorvinix.live

sealed interface InstanceLibraryItem {
    val id: String
    val revision: Long

    data class Script(
        override val id: String,
        override val revision: Long,
        val title: String,
        val platform: String,
        val scenario: String,
        val productId: String?,
    ) : InstanceLibraryItem

    data class Product(
        override val id: String,
        override val revision: Long,
        val name: String,
    ) : InstanceLibraryItem
}
