/*
 * Runs the public source, then the private one, each under runCatching, and concatenates public
 * items before private ones while keeping each failure.
 */
package com.dorvinix.live

internal object VoiceCloneCataloguePolicy {
    fun <T> read(`public`: () -> List<T>, `private`: () -> List<T>): VoiceCloneCatalogueResult<T> {
        val publicResult = runCatching(`public`)
        val privateResult = runCatching(`private`)
        // Both failing rethrows the public error; one failing yields the other's items, e.g. only
        // private ones.
        if (publicResult.isFailure && privateResult.isFailure) {
            throw checkNotNull(publicResult.exceptionOrNull())
        }
        val publicItems = publicResult.getOrNull().orEmpty()
        val privateItems = privateResult.getOrNull().orEmpty()
        return VoiceCloneCatalogueResult(
            items = publicItems + privateItems,
            publicError = publicResult.exceptionOrNull(),
            privateError = privateResult.exceptionOrNull()
        )
    }
}
