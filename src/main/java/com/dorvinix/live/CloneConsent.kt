/*
 * Immutable value holding a consent version, its text, text hash and purpose.
 */
package com.dorvinix.live

data class CloneConsent(val version: String, val text: String, val textHash: String, val purpose: String)
