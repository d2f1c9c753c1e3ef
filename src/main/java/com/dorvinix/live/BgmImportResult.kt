/*
 * Returns the imported track together with a flag saying whether it was reused.
 */
package com.dorvinix.live

internal data class BgmImportResult(val track: BgmTrack, val reused: Boolean)
