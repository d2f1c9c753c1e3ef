/*
 * Items of one library page plus the next-page cursor, null when none.
 */
package com.dorvinix.live

data class InstanceLibraryPage(val items: List<InstanceLibraryItem>, val continuation: String?)
