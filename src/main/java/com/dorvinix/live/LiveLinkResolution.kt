/*
 * Holds a resolved share-link candidate and turns its resolution outcome into the status text
 * shown to the user.
 */
package com.dorvinix.live

data class LiveLinkResolution(
    val candidate: LiveShareLink.Candidate,
    val resolution: String,
    val redirects: Int,
    val source: String = "url",
) {
    fun description(): String {
        val status = when (resolution) {
            "converted" -> "已取得网页直播入口候选\n来源：" + when (source) {
                "page" -> "分享页面字段"
                "reflow" -> "房间与主播标识转换"
                else -> "分享地址字段"
            }
            "redirected" -> "已展开分享链接（" + redirects + " 次跳转）"
            "unresolved" -> "平台未返回可确认的入口，请从开播后的直播间重新复制链接"
            else -> "地址格式已核对"
        }
        // Every description ends with the candidate URL and a note that account authorization,
        // session binding, real comments and audience audio are still unverified.
        return status + "\n" + candidate.url + "\n账号授权、本场绑定、真实弹幕和观众收声仍未核验。"
    }
}
