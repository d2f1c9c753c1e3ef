/*
 * One page of encoded rows, with flags for rows beyond either end.
 */
package com.dorvinix.live

data class SceneSpeechStorePage(val rows: List<ByteArray>, val hasOlder: Boolean, val hasNewer: Boolean)
