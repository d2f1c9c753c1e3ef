/*
 * Holds a template, its chosen option indexes and a revision; equality compares all three.
 */
package com.dorvinix.live

data class TemplateReviewInput(
    val template: String,
    val choices: Map<String, Int>,
    val revision: Int,
)
