/*
 * Hands out each id at most once, in list order unless a still-untried preferred id is given, and
 * returns null once every id has been tried.
 */
package com.dorvinix.live

internal class BgmFailureTraversal(ids: List<String>) {
    private val order = ids.toList()
    private val attempted = linkedSetOf<String>()

    fun next(preferred: String? = null): String? {
        val selected = preferred
            ?.takeIf { it in order && it !in attempted }
            ?: order.firstOrNull { it !in attempted }
            ?: return null
        attempted += selected
        return selected
    }

    fun attemptedCount() = attempted.size
}
