/*
 * Captures a fixed-length clip from the microphone synchronously and scales the 16-bit samples to
 * floats in the range -1 to just under 1.
 */
package net.solrevex.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** 一次性录音工具（16kHz 单声道 PCM16）。 */
object Recorder {
    /**
     * 阻塞录制 [seconds] 秒，返回 FloatArray（16kHz）。调用方放 IO 线程、先确保录音权限。
     * 用 VOICE_RECOGNITION 音源。
     */
    fun recordSeconds(seconds: Int): FloatArray {
        val sr = Transcriber.SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(
            sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // The buffer holds at least one second of mono PCM16 (sr*2 bytes), or the platform minimum
        // if that is larger.
        val rec = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION, sr,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minBuf, sr * 2),
        )
        // When initialisation fails, the recorder is released inside the message lambda just
        // before check throws IllegalStateException.
        check(rec.state == AudioRecord.STATE_INITIALIZED) { rec.release(); "AudioRecord 起不来" }
        val total = sr * seconds
        val pcm = ShortArray(total)
        var got = 0
        rec.startRecording()
        try {
            while (got < total) {
                val n = rec.read(pcm, got, total - got)
                // A zero or negative read ends capture early, so the returned array can be shorter
                // than sr*seconds.
                if (n <= 0) break
                got += n
            }
        } finally {
            rec.stop()
            rec.release()
        }
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
        return FloatArray(got) { pcm[it] / 32768f }
    }
}
