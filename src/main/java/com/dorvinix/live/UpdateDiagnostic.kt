/*
 * Plain value holder for an update check's state, version, build and protocols.
 */
package com.dorvinix.live

data class UpdateDiagnostic(
    val configured: Boolean,
    val state: String,
    val reason: String?,
    val version: String?,
    val build: Long?,
    val decision: String?,
    val protocols: List<String>
)
