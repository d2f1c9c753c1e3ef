/*
 * Maps platform and scenario ids to Chinese display names, falling back to the id itself. It also
 * normalizes service endpoints, so a stored token is reused only for the same normalized server.
 */
package com.dorvinix.live

import java.net.URI

object Catalog {
    val platforms = linkedMapOf(
        "douyin" to "抖音", "channels" to "视频号", "kuaishou" to "快手",
        "xiaohongshu" to "小红书", "jd" to "京东", "meituan" to "美团",
        "pinduoduo" to "拼多多", "taobao" to "淘宝", "baidu" to "百度",
        "alipay" to "支付宝", "bilibili" to "B站", "tiktok" to "TikTok",
    )
    val scenarios = linkedMapOf(
        "ecommerce" to "电商带货", "local_life" to "本地生活", "knowledge" to "知识付费",
        "leads" to "咨询获客", "brand" to "品牌介绍", "cross_border" to "跨境介绍",
    )

    fun platform(id: String) = platforms[id] ?: id
    fun scenario(id: String) = scenarios[id] ?: id

    fun validateEndpoint(raw: String, debug: Boolean): String {
        val trimmed = raw.trim().trimEnd('/')
        val uri = URI(trimmed)
        val scheme = uri.scheme
        // The scheme comparison is case-sensitive, and plain http passes only in debug builds.
        require(scheme == "https" || (debug && scheme == "http")) {
            "正式版仅接受 HTTPS；HTTP 仅用于调试构建。"
        }
        require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null) {
            "填写服务根地址，不要包含账号、参数或片段。"
        }
        require(uri.path.isNullOrEmpty() || uri.path == "/") { "填写服务根地址，不附加 /v1 路径。" }
        val normalizedScheme = scheme.lowercase()
        val defaultPort = if (normalizedScheme == "https") 443 else 80
        return URI(
            normalizedScheme,
            null,
            uri.host.lowercase(),
            if (uri.port == defaultPort) -1 else uri.port,
            null,
            null,
            null,
        ).toString()
    }

    fun tokenForEndpoint(previousEndpoint: String, nextEndpoint: String, storedToken: String, enteredToken: String): String {
        // A non-blank entered token always wins, trimmed, without any endpoint check.
        enteredToken.trim().takeIf { it.isNotBlank() }?.let { return it }
        if (storedToken.isBlank()) return ""
        // The stored token is only reused when the normalized endpoint stays the same.
        val old = runCatching { validateEndpoint(previousEndpoint, true) }.getOrNull()
        val next = validateEndpoint(nextEndpoint, true)
        require(old == next) { "更换服务地址需要重新填写该服务的访问令牌；不会把旧令牌发送到新地址。" }
        return storedToken
    }
}
