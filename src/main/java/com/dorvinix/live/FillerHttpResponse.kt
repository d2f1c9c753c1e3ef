/*
 * Pairs an HTTP status code with the raw response body bytes.
 */
package com.dorvinix.live

data class FillerHttpResponse(val code: Int, val bytes: ByteArray)
