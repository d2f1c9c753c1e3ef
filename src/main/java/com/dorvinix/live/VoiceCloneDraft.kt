/*
 * Names a draft by id and namespace with its voice sample.
 */
package com.dorvinix.live

data class VoiceCloneDraft(val id: String, val namespace: String, val sample: VoiceCloneSample)
