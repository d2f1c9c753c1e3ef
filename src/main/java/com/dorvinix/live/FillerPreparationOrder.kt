/*
 * A synchronized generation counter that accepts only the most recently issued ticket, until
 * invalidate.
 */
package com.dorvinix.live

class FillerPreparationOrder {
    private var generation = 0L

    @Synchronized
    fun next(): Long = ++generation

    @Synchronized
    fun accepts(ticket: Long): Boolean = ticket == generation

    @Synchronized
    fun invalidate() { generation++ }
}
