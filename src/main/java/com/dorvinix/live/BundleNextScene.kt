/*
 * A scene choice whose factory rejects platforms or scenarios outside Catalog and invalid script
 * ids.
 */
package com.dorvinix.live

/**
 * The private constructor forces creation through from.
 */
internal data class BundleNextScene private constructor(val platform: String, val scenario: String, val scriptId: String) {
    companion object {
        fun from(platform: String, scenario: String, scriptId: String) = BundleNextScene(platform, scenario, scriptId)
            .also { require(platform in Catalog.platforms && scenario in Catalog.scenarios && BundleChecks.id(scriptId)) }
    }
}
