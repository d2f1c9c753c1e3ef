package com.dorvinix.live.stub

// Audio the stand-in service returns, made by code: silent MPEG-1 Layer III frames and PCM16 mono WAV.

import java.nio.ByteBuffer
import java.nio.ByteOrder

object StubAudio {
    /** [frames] silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono: 417 bytes each. */
    fun mp3(frames: Int = 8): ByteArray {
        val frame = ByteArray(144 * 128_000 / 44_100)
        // Sync, MPEG-1, Layer III, no CRC; bitrate index 9, 44.1 kHz, no padding; mono. The zero
        // side information and main data decode to silence.
        frame[0] = 0xFF.toByte(); frame[1] = 0xFB.toByte(); frame[2] = 0x90.toByte(); frame[3] = 0xC0.toByte()
        return ByteArray(frame.size * frames) { frame[it % frame.size] }
    }

    /** A canonical 44-byte-header PCM16 mono WAV of [ms] milliseconds of silence at [rate] Hz. */
    fun wav(ms: Int, rate: Int = 16_000): ByteArray {
        val data = (rate.toLong() * ms / 1000).toInt() * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }
}
