/*
 * Builds a fixed, offline readiness page for one of three live platforms, with four checklist rows
 * all marked unverified and a closing note. Only the detail text of two rows changes with the
 * platform.
 */
package com.dorvinix.live

object PlatformReadiness {
    enum class Platform(val id:String,val label:String){DOUYIN("douyin","抖音"),KUAISHOU("kuaishou","快手"),CHANNELS("channels","视频号")}
    data class Row(val title:String,val state:String,val detail:String)
    data class Page(val platform:Platform,val rows:List<Row>,val note:String)
    /**
     * Returns null when id is null or matches no platform id exactly.
     */
    fun selected(id:String?)=Platform.entries.firstOrNull{it.id==id}
    fun page(platform:Platform):Page{
        val unverifiedAccess="尚未核验该平台的直播授权。请以平台开放能力和当前账号授权为准。"
        val unverifiedLive="尚未核验当前直播间。分享链接或账号登录不等于已绑定本场。"
        // DOUYIN gets its own account-authorization detail and KUAISHOU its own live-room detail;
        // other platforms use the shared texts above.
        return Page(platform,listOf(Row("平台账号授权","尚未核验",if(platform==Platform.DOUYIN)"尚未核验该平台的直播授权。抖音店铺授权有独立用途，不能代替直播授权。" else unverifiedAccess),Row("当前直播间","尚未核验",if(platform==Platform.KUAISHOU)"尚未核验当前直播间。短链接或主播地址不是已确认的房间。" else unverifiedLive),Row("观众互动与弹幕","尚未核验","尚未验证本场的真实观众事件通道。合成演练消息不能作为证明。"),Row("声音与观众收听","尚未核验","本机播放器完成不代表平台采集到声音；需要另一台观众设备核对。")),"本页不连接平台、不读取或保存账号。状态不能证明平台不可接入，也不能证明当前直播已经接通。")
    }
}
