package com.dorvinix.live

/**
 * A credit response with a status other than 200. Kept apart from CreditIssue, so the screen
 * reads the status only after the known issue codes.
 */
internal class CreditHttpIssue(val status: Int) : Exception("credit_http_$status")
