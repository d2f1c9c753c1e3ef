/*
 * Treats a connection as missing when the endpoint or token is blank; message is the matching
 * prompt.
 */
package com.dorvinix.live

object ServiceConnectionEntry {
    const val message = "请先在连接与设备保存服务地址和访问令牌"

    fun missing(endpoint: String, token: String): Boolean =
        endpoint.isBlank() || token.isBlank()
}
