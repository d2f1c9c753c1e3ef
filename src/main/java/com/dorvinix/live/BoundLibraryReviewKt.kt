/*
 * Copies the whole tree into new lists and insertion-ordered maps.
 */
@file:JvmName("BoundLibraryReviewKt")

package com.dorvinix.live

/** Deep-copies a request tree, rejecting unsupported values and trees that are too deep or too large. */
internal fun frozenMap(input: Map<String, Any?>): Map<String, Any?> {
    // One counter is shared across the recursion, so the 65,536 limit covers all nodes, the root
    // included.
    var counter = 0

    fun copy(value: Any?, depth: Int): Any? {
        counter += 1
        creditRequire(depth <= 32 && counter <= 65_536, "library_write_request_invalid")
        // Only Int and Long numbers are kept; a Double or another Number subtype is rejected.
        return when (value) {
            null, is String, is Boolean -> value
            is Number -> when (value) {
                is Int, is Long -> value
                else -> throw CreditIssue("library_write_request_invalid")
            }

            is List<*> -> value.map { copy(it, depth + 1) }
            is Map<*, *> -> linkedMapOf<String, Any?>().also { output ->
                value.forEach { (key, item) ->
                    creditRequire(key is String, "library_write_request_invalid")
                    // A map with any non-String key is rejected.
                    output[key as String] = copy(item, depth + 1)
                }
            }

            else -> throw CreditIssue("library_write_request_invalid")
        }
    }

    @Suppress("UNCHECKED_CAST")
    return copy(input, 0) as Map<String, Any?>
}
