package com.dorvinix.live.update

/**
 * A refused checkpoint or update step; the message is the code, as in ReleaseValidationException.
 */
class CheckpointException(code: String) : IllegalStateException(code) {
    val code: String = code
}

fun checkpointBad(code: String): Nothing = throw CheckpointException(code)
