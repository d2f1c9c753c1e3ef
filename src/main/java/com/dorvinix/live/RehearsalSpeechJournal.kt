package com.dorvinix.live

/**
 * This is a package-internal monitor object shared across the module.
 */
internal val speechPermitIssuer = Object()
