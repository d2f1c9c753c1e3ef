package com.dorvinix.live.update

import java.nio.file.Path

/**
 * Names the file at a path, without following links, so a replaced file can be told apart; null
 * when nothing is there.
 */
interface CheckpointIdentity {
    fun of(path: Path): Any?
}
