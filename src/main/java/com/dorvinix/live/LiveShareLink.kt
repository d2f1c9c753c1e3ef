/*
 * Turns pasted share text into one recognized live-stream link for two platforms, or a rejection
 * carrying a message for the user. parse runs its checks in a fixed order: platform choice, size
 * and hidden characters, exactly one URL, HTTPS form, host-to-platform match, then a per-host path
 * shape that picks the Kind and sometimes an identifier. description renders a Candidate as
 * display text saying how little has been confirmed. The object holds only immutable regex
 * patterns.
 */
package com.dorvinix.live

import java.net.URI
import java.util.Locale

object LiveShareLink {
    /**
     * The excluded class ends a URL at whitespace, quotes, angle brackets or full-width
     * punctuation, so a link embedded in Chinese share text stops where the sentence resumes.
     */
    private val links = Regex("https?://[^\\s<>\"，。！？、；：【】（）]+", RegexOption.IGNORE_CASE)
    private val douyinRoom = Regex("/([0-9]{1,32})/?")
    private val kuaishouRoom = Regex("/u/([A-Za-z0-9_-]{1,150})/?")
    private val shareCode = Regex("/[A-Za-z0-9_-]{1,150}/?")

    enum class Kind { ROOM_CANDIDATE, SHARE_LINK, ANCHOR_ENTRY, MOBILE_ENTRY }

    sealed class Result {
        data class Recognized(val candidate: Candidate) : Result()
        data class Rejected(val message: String) : Result()
    }

    data class Candidate(
        val platform: String,
        val url: String,
        val kind: Kind,
        val identifier: String? = null
    )

    fun parse(text: String, platform: String): Result {
        if (platform !in setOf("douyin", "kuaishou")) {
            return Result.Rejected("该平台暂不支持本机地址解析，请保留平台原始分享链接。")
        }
        if (text.isBlank()) return Result.Rejected("请粘贴平台分享文字或直播间地址。")
        if (text.length > 4_096) return Result.Rejected("分享文字过长，请只保留本次直播的链接。")
        /**
         * Rejects C0 controls other than tab, CR and LF, plus DEL, C1 controls and Unicode format
         * characters such as zero-width marks.
         */
        if (text.any { it.code < 0x20 && it !in "\t\r\n" || it.code in 0x7f..0x9f || it.category == CharCategory.FORMAT }) {
            return Result.Rejected("分享文字含不可见控制字符，请重新从平台复制。")
        }
        /**
         * Taking two matches is enough to tell none, one and several apart without scanning the
         * rest.
         */
        val matches = links.findAll(text).take(2).toList()
        if (matches.size != 1) {
            val message = if (matches.isEmpty()) {
                "未找到完整链接，请重新从平台复制。"
            } else {
                "检测到多个链接，请只保留本次直播的一个链接。"
            }
            return Result.Rejected(message)
        }
        val rawUrl = matches.single().value.trimEnd('.', ',', '!', '?', ';', ':', ')', ']', '}')
        if (rawUrl.length > 2_048) return Result.Rejected("链接过长，请重新从平台复制。")
        val uri = try {
            URI(rawUrl)
        } catch (_: Exception) {
            return Result.Rejected("链接格式不完整，请重新复制。")
        }
        /**
         * A port of -1 means none was written, so only implicit or explicit 443 passes.
         */
        if (!uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port !in listOf(-1, 443)
        ) {
            return Result.Rejected("请使用不含登录信息、非自定义端口的 HTTPS 平台链接。")
        }
        val host = uri.host?.lowercase(Locale.ROOT) ?: return Result.Rejected("链接域名无法识别。")
        val detectedPlatform = when (host) {
            "v.douyin.com", "webcast.amemv.com", "webcast.huoshan.com",
            "live.douyin.com", "m.live.douyin.com" -> "douyin"
            "v.kuaishou.com", "live.kuaishou.com", "m.gifshow.com" -> "kuaishou"
            else -> return Result.Rejected("这不是当前支持的平台链接域名，请从平台重新复制。")
        }
        if (detectedPlatform != platform) {
            return Result.Rejected("链接与所选平台不一致，请检查平台选择。")
        }

        /**
         * The raw path is matched, so percent-encoded characters fail the patterns; matchEntire
         * anchors them, e.g. "/123456/" yields "123456" while "/123/x" is rejected.
         */
        val path = uri.rawPath.orEmpty()
        val candidate = when (host) {
            "live.douyin.com" -> {
                val id = douyinRoom.matchEntire(path)?.groupValues?.get(1)
                    ?: return Result.Rejected("未识别到抖音直播间地址格式，请使用平台分享链接。")
                Candidate(platform, rawUrl, Kind.ROOM_CANDIDATE, id)
            }
            "live.kuaishou.com" -> {
                val id = kuaishouRoom.matchEntire(path)?.groupValues?.get(1)
                    ?: return Result.Rejected("未识别到快手主播入口格式，请使用平台分享链接。")
                Candidate(platform, rawUrl, Kind.ANCHOR_ENTRY, id)
            }
            "v.kuaishou.com", "v.douyin.com" -> {
                if (!shareCode.matches(path)) {
                    return Result.Rejected("短链接格式不完整，请重新从平台复制。")
                }
                Candidate(platform, rawUrl, Kind.SHARE_LINK)
            }
            else -> Candidate(platform, rawUrl, Kind.MOBILE_ENTRY)
        }
        return Result.Recognized(candidate)
    }

    fun description(candidate: Candidate): String {
        // Only ROOM_CANDIDATE and ANCHOR_ENTRY print the identifier, the two kinds parse always
        // fills it for.
        val identity = when (candidate.kind) {
            Kind.ROOM_CANDIDATE -> "网页地址中的房间标识候选：${candidate.identifier}"
            Kind.ANCHOR_ENTRY -> "主播入口标识：${candidate.identifier}；这不是已确认的本场房间号"
            Kind.SHARE_LINK -> "分享短链接；尚未展开或确认本场直播间"
            Kind.MOBILE_ENTRY -> "移动端链接；尚未确认本场直播间"
        }
        return identity + "\n" + candidate.url + "\n仅完成本机格式识别；账号授权、本场绑定、弹幕与观众收声均未核验。"
    }
}
