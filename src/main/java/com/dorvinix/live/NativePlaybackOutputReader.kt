package com.dorvinix.live

import android.media.AudioDeviceInfo
import android.media.MediaPlayer
import android.os.Build

internal object NativePlaybackOutputReader {
    fun sample(
        player: MediaPlayer?,
        focus: PlaybackFocusSnapshot,
        nativePlaying: Boolean,
    ) = PlaybackOutputDiagnostics.sample(
        apiLevel = Build.VERSION.SDK_INT,
        prepared = nativePlaying,
        focus = focus,
        isPlaying = player?.let { { it.isPlaying } },
        readRoutes = routes@ {
            @Suppress("UNCHECKED_CAST")
            val devices = when {
                // API 36 and up reports every routed device, 28 to 35 at most one, and older
                // releases report none.
                // getRoutedDevices is read by name: the API 35 library this is built against lacks it.
                Build.VERSION.SDK_INT >= 36 -> player!!.javaClass.getMethod("getRoutedDevices").invoke(player) as List<AudioDeviceInfo>
                Build.VERSION.SDK_INT >= 28 ->
                    listOfNotNull(player!!.routedDevice)
                else -> return@routes emptyList()
            }
            // A single non-sink device drops the whole list. An empty device list passes all() and
            // still yields an empty list.
            if (devices.all(AudioDeviceInfo::isSink)) {
                devices.map { PlaybackRouteDevice(it.id, it.type) }
            } else {
                emptyList()
            }
        },
    )
}
