/*
 * Allows session creation only at contract version 7 or above, with null counted as 0;
 * requireSessionCreation throws otherwise.
 */
package com.dorvinix.live

object ServiceContractPolicy {
    const val minimumSessionContract = 7
    const val playbackContract = 15

    fun canCreateSession(contractVersion: Int?): Boolean =
        (contractVersion ?: 0) >= minimumSessionContract

    fun requireSessionCreation(contractVersion: Int?) {
        require(canCreateSession(contractVersion)) {
            "请先升级到 0.7 或更新的麒麟服务，再新建场次。旧服务无法保证合并、粉丝团与参与设置；已有场次仍可查看与控制。"
        }
    }
}
