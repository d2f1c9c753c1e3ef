/*
 * String key-value store whose put accepts null and returns Boolean.
 */
package com.dorvinix.live

internal interface NextStorage {
    fun get(key: String): String?
    fun put(key: String, value: String?): Boolean
}
