/*
 * Value pair of a product id and its revision.
 */
package com.dorvinix.live

data class PopupProduct(val productId: String, val revision: Long)
