/*
 * Gates every legacy scene, cache and session feature behind one switch, and enabled() currently
 * returns false. Each helper runs its lambda only when that switch is on; otherwise it returns the
 * given empty value or an empty id, or it fails with notice as the message. network() checks a
 * request path and fails the same way for legacy session and job routes.
 */
package com.dorvinix.live

object LegacySceneAccessPolicy {
    const val notice = "旧导演台、场次音频与控制尚未接入客户实例核对，现已暂停使用。旧记录原样保留，不读取、不展示、不重放。普通音色试听、云克隆缓存试听和背景音乐也暂不可用。请使用场次原编号页面审核、查询或取消。"
    const val cacheNotice = "旧版按连接令牌保存的讲稿、商品、设置与离线草稿未绑定客户实例，现不加载、不展示、不迁移、不写入。原文件保留。可手输讲稿编号，通过新合同读取本实例全文核对。"
    const val localStopNotice = "本机声音已停止；远端场次是否停止尚未确认。"

    fun enabled(): Boolean = false

    fun requireEnabled() = check(enabled()) { notice }
    fun <T> cached(empty: T, read: () -> T): T = if (enabled()) read() else empty
    fun visibleId(read: () -> String): String = if (enabled()) read() else ""

    fun writeId(value: String, write: () -> Unit) {
        // While disabled, only an empty value passes; a non-empty id throws
        // IllegalArgumentException carrying notice.
        if (enabled()) write() else require(value.isEmpty()) { notice }
    }

    fun beforeLegacy(read: () -> Unit): Boolean {
        if (enabled()) read()
        return enabled()
    }

    // Rejects requests to legacy session endpoints while the legacy console is disabled.
    fun network(path: String) {
        // The query is dropped first, so "/v1/sessions?x=1" still counts as legacy.
        val base = path.substringBefore('?')
        val parts = base.split('/')
        val legacyPath = base == "/v1/sessions" ||
            base.startsWith("/v1/sessions/") ||
            (base == "/v1/jobs" && path.substringAfter('?', "").split('&').any { it.substringBefore('=') == "sessionId" }) ||
            (parts.size == 5 && parts[1] == "v1" && parts[2] == "jobs" && parts[3].isNotEmpty() && parts[4] == "apply")
        if (legacyPath) requireEnabled()
    }
}
