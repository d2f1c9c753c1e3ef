/*
 * Immutable record holding one FAQ entry with its question, matching keywords and answer.
 */
package com.dorvinix.live

data class ProductFaq(val id: String, val question: String, val keywords: List<String>, val answer: String)
