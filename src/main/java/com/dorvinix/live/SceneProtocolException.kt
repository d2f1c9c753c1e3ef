/*
 * Carries a failure code as both the code field and the exception message.
 */
package com.dorvinix.live

class SceneProtocolException(val code: String) : IllegalStateException(code)
