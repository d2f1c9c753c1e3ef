package com.dorvinix.live

/**
 * Whether the screen offers a new redemption, and the status line it shows for it. The order of
 * detail follows the checks CreditV3Flow.review makes.
 */
object CreditAvailabilityPresentation {
    fun allows(
        canRedeem: Boolean,
        legacyPresent: Boolean,
        foreignInstancePresent: Boolean,
        needsFinalize: Boolean,
    ): Boolean = canRedeem && !legacyPresent && !foreignInstancePresent && !needsFinalize

    fun detail(
        configured: Boolean,
        enabled: Boolean,
        canRedeem: Boolean,
        legacyPresent: Boolean,
        foreignInstancePresent: Boolean,
        needsFinalize: Boolean,
    ): String = when {
        !configured -> "服务尚未配置卡密兑换。"
        !enabled -> "服务已配置卡密兑换，但当前未启用。"
        !canRedeem -> "当前身份不是本客户所有者，只可查看状态，不能兑换。"
        legacyPresent -> "检测到旧版本机记录，已阻止新兑换。"
        foreignInstancePresent -> "检测到其他客户实例的本机记录，已阻止新兑换。"
        needsFinalize -> "本机加密记录尚未完成写入，请先恢复本机记录写入。"
        else -> "可以兑换：输入原始卡码后核对并确认。"
    }
}
