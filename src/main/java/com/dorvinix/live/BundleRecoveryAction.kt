/*
 * Binds a recovery method, path and optional request id to the current request context, and
 * requires the original intent's namespace to match. acceptsBeforeIo needs that context unchanged,
 * and body is null when there is no request id.
 */
package com.dorvinix.live

data class BundleRecoveryAction private constructor(
    val context: BundleRequestContext,
    val method: String,
    val path: String,
    val requestId: String?,
) {
    companion object {
        internal fun capture(original: BundleOriginalIntent,
            current: BundleRequestContext, method: String,
            path: String, requestId: String? = null): BundleRecoveryAction {
            require(original.context.namespace == current.namespace)
            return BundleRecoveryAction(current, method, path, requestId)
        }
    }

    fun acceptsBeforeIo(now: BundleRequestContext) = context == now
    fun body() = requestId?.let { mapOf("requestId" to it) }
}
