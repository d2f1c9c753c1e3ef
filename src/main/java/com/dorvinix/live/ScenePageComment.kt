/*
 * Pairs a question and user name with a page observation.
 */
package com.dorvinix.live

data class ScenePageComment(
    val question: String,
    val userName: String,
    val observation: ScenePageObservation,
)
