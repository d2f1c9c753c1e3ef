/*
 * Exception carrying a short failure code, which is also its message.
 */
package com.dorvinix.live

internal class DistributionFailure(val code: String) : IllegalStateException(code)
