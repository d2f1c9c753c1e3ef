/*
 * Accepts a URL only if it has at most 4096 characters, no whitespace, control characters or
 * backslashes, and uses https with no user info on port 443 or the default. Its host must be one
 * of two listed hosts; any parse error yields false.
 */
package com.dorvinix.live

import java.net.URI

object CreatorConsolePolicy {
    const val entry = "https://buyin.jinritemai.com/mpa/account/login?type=24"

    private val hosts = setOf("buyin.jinritemai.com", "buyin.douyinec.com")

    fun permits(value: String): Boolean = runCatching {
        require(value.length <= 4_096)
        require(value.none { it <= ' ' || it == '\\' })
        val uri = URI(value)
        require(uri.scheme == "https" && uri.rawUserInfo == null)
        require(uri.port == -1 || uri.port == 443)
        uri.host?.lowercase() in hosts
    }.getOrDefault(false)
}
