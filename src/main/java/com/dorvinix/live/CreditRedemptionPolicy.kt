/*
 * Throws CreditIssue carrying the given code whenever a required condition is false.
 */
package com.dorvinix.live

fun creditRequire(value: Boolean, code: String = "credit_response_invalid") { if (!value) throw CreditIssue(code) }
