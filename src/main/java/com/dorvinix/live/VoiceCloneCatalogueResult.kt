/*
 * Merged items plus each source's error, null when that source succeeded.
 */
package com.dorvinix.live

internal data class VoiceCloneCatalogueResult<out T>(
    val items: List<T>,
    val publicError: Throwable?,
    val privateError: Throwable?
)
