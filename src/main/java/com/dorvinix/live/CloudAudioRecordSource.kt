package com.dorvinix.live

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * The microphone as a [CloudPcmSource]: mono PCM16 from AudioRecord at the chosen rate. Faults go
 * to [listener] as CloudRecordingPolicy fault codes.
 */
internal class CloudAudioRecordSource(
    private val context: Context,
    override val sampleRate: Int,
    private val listener: (String) -> Unit,
) : CloudPcmSource {
    override val channels = 1
    @Volatile private var record: AudioRecord? = null

    override fun start() {
        // The dialog expects the permission already granted; a revoked one ends the recording.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            listener("permission_denied")
            throw SecurityException("permission_denied")
        }
        val minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        check(minimum > 0) { "format_changed" }
        val opened = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, 8_192 * 2),
        )
        record = opened
        check(opened.state == AudioRecord.STATE_INITIALIZED) { "start_failed" }
        opened.startRecording()
        check(opened.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "start_failed" }
    }

    override fun read(samples: ShortArray): Int {
        val active = record ?: return -1
        val count = active.read(samples, 0, samples.size)
        // A dead media server ends the recording as media_reset; other negative counts fail the
        // capture's range check.
        if (count == AudioRecord.ERROR_DEAD_OBJECT) listener("media_reset")
        return count
    }

    override fun close() {
        val active = record ?: return
        record = null
        try {
            if (active.recordingState == AudioRecord.RECORDSTATE_RECORDING) active.stop()
        } finally {
            active.release()
        }
    }
}
