/*
 * Groups a list of archive entries with an optional receipt map.
 */
package com.dorvinix.live

data class CustomerArchiveBatch(val entries: List<CustomerArchiveEntry>, val receipt: Map<String, Any?>?)
