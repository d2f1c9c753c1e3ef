package com.dorvinix.live

/**
 * A service answer outside 2xx, or a reply the client refuses. Not an IOException: FeedbackPolicy
 * tells transport failures from service answers by that.
 */
class ApiException(val code: Int, message: String, val errorCode: String? = null) : Exception(message)
