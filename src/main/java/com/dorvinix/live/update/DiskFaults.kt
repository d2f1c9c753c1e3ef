/*
 * Hook that CheckpointLocks calls before a disk step runs; if it throws, that step is skipped.
 */
package com.dorvinix.live.update

import java.nio.file.Path

interface DiskFaults {
    fun before(step: DiskStep, path: Path)
}
