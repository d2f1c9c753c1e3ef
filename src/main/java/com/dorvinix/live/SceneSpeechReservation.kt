/*
 * Holds an owner, an original and an authorization string, with a mutable used flag.
 */
package com.dorvinix.live

class SceneSpeechReservation internal constructor(
    internal val owner: Any,
    internal val original: SceneSpeechOriginal,
    internal val authorization: String,
) {
    internal var used = false
}
