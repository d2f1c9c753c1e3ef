package com.dorvinix.live

/**
 * The service's current upload window: its request-id-shaped id and when it closes (epoch ms).
 */
data class CloneWindow(val id: String, val expiresAt: Long)
