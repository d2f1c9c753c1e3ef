/*
 * Stored draft; config and hash are null only at revision zero.
 */
package com.dorvinix.live

data class VoiceAssignmentSnapshot(val scope: String, val revision: Long, val config: VoiceAssignmentConfig?, val hash: String?)
