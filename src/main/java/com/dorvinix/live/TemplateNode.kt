/*
 * Holds an id, a list of option strings and a selected Int.
 */
package com.dorvinix.live

data class TemplateNode(
    val id: String,
    val options: List<String>,
    val selected: Int
)
