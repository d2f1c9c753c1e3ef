package com.dorvinix.live.update

/**
 * Compiled-in update policy; no deployment is configured, so it yields null.
 */
internal object ShippedUpdateDeployment {
    /**
     * With no policy, fromShippedDeployment() always fails.
     */
    fun policy(): ReleaseDeployment? = null
}
