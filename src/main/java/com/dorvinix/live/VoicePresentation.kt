/*
 * Formats voice labels as "name · locale", using a fixed placeholder when the locale is missing or
 * unmarked.
 */
package com.dorvinix.live

object VoicePresentation {
    fun localeLabel(locale: String?): String {
        val value = locale?.trim().orEmpty()
        // The checks run after trimming and ignore case, so " Null " also gets the placeholder.
        return if (value.isEmpty() ||
            value.equals("und", ignoreCase = true) ||
            value.equals("null", ignoreCase = true)
        ) {
            "语言未标注"
        } else {
            value
        }
    }

    fun label(name: String, locale: String?): String {
        return "$name · ${localeLabel(locale)}"
    }
}
