/*
 * Builds one audio focus request for spoken media and uses it to take and release audio focus.
 * listen must run before request or abandon, because both read the lateinit request and throw if
 * it is unset.
 */
package com.dorvinix.live

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler

class ModernPlaybackPlatformFocus(
    private val audio: AudioManager, private val handler: Handler
) : PlaybackPlatformFocus {
    private lateinit var focus: AudioFocusRequest

    override fun listen(change: (Int) -> Unit) {
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        ).setOnAudioFocusChangeListener({ change(it) }, handler).build()
    }
    override fun request(): Int = audio.requestAudioFocus(focus)
    override fun abandon(): Int = audio.abandonAudioFocusRequest(focus)
}
