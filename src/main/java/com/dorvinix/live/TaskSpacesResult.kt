/*
 * Carries the tenant, the role, the parsed slots and the requested position, if any.
 */
package com.dorvinix.live

data class TaskSpacesResult(
    val tenant: String,
    val role: String,
    val items: List<TaskSpace>,
    val selectedPosition: Int?
)
