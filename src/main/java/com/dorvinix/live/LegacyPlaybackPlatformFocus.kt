/*
 * Adapts the stream-based AudioManager focus calls to PlaybackPlatformFocus. listen must run
 * before request or abandon, because both use the lateinit callback and throw if it is unset.
 */
package com.dorvinix.live

import android.media.AudioManager
import android.os.Handler
import android.os.Looper

class LegacyPlaybackPlatformFocus(private val audio: AudioManager, private val handler: Handler) : PlaybackPlatformFocus {
    private lateinit var callback: AudioManager.OnAudioFocusChangeListener
    override fun listen(change: (Int) -> Unit) {
        // 焦点变化统一投递到 handler 所在线程处理。
        callback = AudioManager.OnAudioFocusChangeListener {
            // When already on the handler's looper, the change is delivered immediately instead of
            // being queued.
            if (Looper.myLooper() == handler.looper) change(it) else handler.post { change(it) }
        }
    }
    override fun request(): Int =
        audio.requestAudioFocus(callback, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)

    override fun abandon(): Int = audio.abandonAudioFocus(callback)
}
