/*
 * Holds purchase guide settings; the defaults describe a disabled, empty guide.
 */
package com.dorvinix.live

data class PurchaseGuideOptions(
    val enabled: Boolean = false,
    val keywords: List<String> = emptyList(),
    val text: String = "",
    val confirmed: Boolean = false
)
