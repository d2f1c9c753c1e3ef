/*
 * Bundles a generalization journal with an archive check map, visible only within the module.
 */
package com.dorvinix.live

internal data class CustomerCheckedAdmission(
    val journal: CustomerGeneralizationJournal,
    val archiveCheck: Map<String, Any?>,
)
