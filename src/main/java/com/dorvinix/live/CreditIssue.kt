/*
 * Exception whose message is exactly its code string.
 */
package com.dorvinix.live

internal class CreditIssue(val code: String) : Exception(code)
