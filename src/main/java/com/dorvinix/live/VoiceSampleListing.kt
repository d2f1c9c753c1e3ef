/*
 * Result of a scope listing: decoded samples, plus ids of files that failed decoding.
 */
package com.dorvinix.live

data class VoiceSampleListing(
    val samples: List<LocalVoiceSample>,
    val unreadable: List<String>,
)
