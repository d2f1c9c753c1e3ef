/*
 * Pairs an owner with one speech request and its play record, plus a mutable finished flag.
 */
package com.dorvinix.live

class SceneSpeechPlayPermit internal constructor(
    internal val owner: Any,
    internal val original: SceneSpeechOriginal,
    internal val record: SceneSpeechPlayRecord,
) {
    internal var finished = false
}
