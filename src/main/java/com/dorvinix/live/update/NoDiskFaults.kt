/*
 * Disk fault hook whose before step does nothing.
 */
package com.dorvinix.live.update

import java.nio.file.Path

object NoDiskFaults : DiskFaults {
    override fun before(step: DiskStep, path: Path) = Unit
}
