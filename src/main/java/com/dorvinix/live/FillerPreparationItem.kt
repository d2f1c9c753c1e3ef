/*
 * Value-equal record of phrase ID, voice ID, status and optional error text.
 */
package com.dorvinix.live

data class FillerPreparationItem(val phraseId: String, val voiceId: String, val status: String, val error: String?)
