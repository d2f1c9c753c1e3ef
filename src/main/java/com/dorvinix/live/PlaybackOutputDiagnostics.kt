/*
 * Samples where playback audio is currently routed and renders that sample, together with the
 * app's own audio focus record, as Chinese status text. The public sample runs a fixed chain of
 * checks: player present, prepared, playing, platform level, then whether the route list is sane.
 * Each exit builds its result through the private overload, which sets multi-route support from
 * the level. describeRoute turns the route state into one line, and describe appends the focus
 * request, change, release and lease details when a focus snapshot is present.
 */
package com.dorvinix.live

object PlaybackOutputDiagnostics {
    fun sample(
        apiLevel: Int, isPlaying: (() -> Boolean)?,
        readRoutes: () -> List<PlaybackRouteDevice>,
        focus: PlaybackFocusSnapshot,
        prepared: Boolean = true
    ): PlaybackOutputSnapshot {
        // A null isPlaying means there is no player, so it reports NO_PLAYER before preparation is
        // considered.
        if (isPlaying == null) return sample(apiLevel, focus, PlaybackRouteState.NO_PLAYER)
        if (!prepared) return sample(apiLevel, focus, PlaybackRouteState.NOT_PLAYING)
        // Exceptions thrown by isPlaying or readRoutes are caught below and reported as UNKNOWN
        // rather than propagated.
        return try {
            if (!isPlaying()) return sample(apiLevel, focus, PlaybackRouteState.NOT_PLAYING)
            // Levels below 28 stop here as UNSUPPORTED, so readRoutes is never called on them.
            if (apiLevel < 28)
                return sample(apiLevel, focus, PlaybackRouteState.UNSUPPORTED)
            val devices = readRoutes()
            // Playback is checked again after the read, so a stop during readRoutes yields
            // NOT_PLAYING instead of a stale list.
            if (!isPlaying()) return sample(apiLevel, focus, PlaybackRouteState.NOT_PLAYING)
            // The list is rejected if it is empty, has more than 32 entries, holds a negative id,
            // or repeats an id; ids [3, 3] give 1 distinct against size 2, so the result is
            // UNKNOWN.
            if (devices.isEmpty() || devices.size > 32 || devices.any { it.id < 0 }
                || devices.map { it.id }.distinct().size != devices.size)
                return sample(apiLevel, focus, PlaybackRouteState.UNKNOWN)
            // toList stores a new list, so later changes to the list readRoutes returned do not
            // reach the snapshot.
            sample(apiLevel, focus, PlaybackRouteState.OBSERVED, devices.toList())
        } catch (e: Exception) { sample(apiLevel, focus, PlaybackRouteState.UNKNOWN) }
    }
    /**
     * Multi-route support is true only from level 36; level 35 gives false even for an OBSERVED
     * sample.
     */
    private fun sample(
        apiLevel: Int, focus: PlaybackFocusSnapshot?, state: PlaybackRouteState,
        devices: List<PlaybackRouteDevice> = emptyList()
    ) = PlaybackOutputSnapshot(
        state, devices, apiLevel >= 36, focus
    )

    fun describeRoute(value: PlaybackOutputSnapshot): String = when (value.routeState) {
        PlaybackRouteState.SERVICE_INACTIVE ->
            "实际播报路由：未知（播放服务未运行）"
        PlaybackRouteState.CONTEXT_CHANGED ->
            "实际播报路由：未知（连接或场次已改变，请返回后重新打开）"
        PlaybackRouteState.NO_PLAYER -> "实际播报路由：未知（当前没有播报播放器）"
        PlaybackRouteState.NOT_PLAYING ->
            "实际播报路由：未知（播报尚未开始、已暂停或已结束）"
        PlaybackRouteState.UNSUPPORTED ->
            "实际播报路由：未知（Android 8 不支持 MediaPlayer 实际路由查询）"
        PlaybackRouteState.UNKNOWN ->
            "实际播报路由：未知（系统未返回有效结果或读取失败）"
        // Devices are joined with "、", and the trailing note depends on multipleRoutesSupported
        // rather than on how many devices were returned.
        PlaybackRouteState.OBSERVED -> "实际播报路由：" + value.devices.joinToString("、") {
            "${deviceType(it.type)} · 本机编号 ${it.id}"
        } + (if (value.multipleRoutesSupported)
                "\n系统当前返回 ${value.devices.size} 路；结果仅代表采样时刻。"
            else
                "\n系统返回的一路输出；此版本接口不能证明完整多路输出。")
    }

    fun describe(value: PlaybackOutputSnapshot): String {
        val route = describeRoute(value)
        // Without a focus snapshot, only the route line and an unknown-focus note are returned.
        val focus = value.focus ?: return route + "\n本应用音频焦点：未知（未读取当前播放服务）"
        val request = when (focus.lastRequest) {
            PlaybackFocusRequestState.NOT_REQUESTED -> "尚未请求"
            PlaybackFocusRequestState.GRANTED -> "上次请求获准"
            PlaybackFocusRequestState.DENIED -> "上次请求被拒绝"
            PlaybackFocusRequestState.DELAYED -> "上次请求延迟，未因此启动播放"
            PlaybackFocusRequestState.UNKNOWN -> "上次请求结果未知"
        }
        val change = when (focus.lastChange) {
            PlaybackFocusChangeState.NONE -> "本次请求后未收到变化通知"
            PlaybackFocusChangeState.GAIN -> "最近收到获得焦点通知"
            PlaybackFocusChangeState.LOSS -> "最近收到失去焦点通知"
            PlaybackFocusChangeState.TRANSIENT_LOSS -> "最近收到暂时失焦通知"
            PlaybackFocusChangeState.DUCK_LOSS -> "最近收到降低音量的失焦通知"
            PlaybackFocusChangeState.UNKNOWN -> "最近收到未知焦点通知"
        }
        val release = when (focus.lastRelease) {
            PlaybackFocusReleaseState.NOT_REQUESTED -> "本次请求后未交还"
            PlaybackFocusReleaseState.ACCEPTED -> "上次交还请求获受理"
            PlaybackFocusReleaseState.NOT_ACCEPTED -> "上次交还结果未确认"
        }
        // The route text is followed by a blank line, then the request, change and release lines
        // and the lease count.
        return route + "\n\n本应用焦点记录：" + request + "\n" + change + "\n" + release +
            "\n本机共享租约 ${focus.localLeases} 个；播报租约" +
            (if (focus.speechLeaseCurrent) "有效" else "未持有") +
            "。\n租约是本机状态，不证明系统独占输出。"
    }
    /**
     * Type codes not listed here are shown with their raw number instead of a name.
     */
    private fun deviceType(type: Int) = when (type) {
        1 -> "听筒"
        2 -> "内置扬声器"
        3 -> "有线耳麦"
        4 -> "有线耳机"
        7 -> "蓝牙通话输出"
        8 -> "蓝牙媒体输出"
        9, 10, 29 ->
            "HDMI 输出"
        11, 12,
        22 -> "USB 音频"
        13 -> "底座输出"
        25 -> "远程子混音"
        21 -> "总线输出"
        23 -> "助听设备"
        24 -> "安全扬声器"
        26, 27,
        30 -> "低功耗蓝牙输出"
        else -> "系统设备类型 $type（未分类）"
    }
}
