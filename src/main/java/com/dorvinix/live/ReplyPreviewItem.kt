/*
 * Holds one preview entry, compared field by field when checked against a listing.
 */
package com.dorvinix.live

data class ReplyPreviewItem(val id: String, val createdAt: String, val audioBytes: Int, val audioSha256: String)
