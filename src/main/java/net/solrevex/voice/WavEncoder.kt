/*
 * Packs float samples into a standard little-endian 16-bit mono PCM WAV byte array: a 44-byte
 * header, then the samples.
 */
package net.solrevex.voice

import java.io.ByteArrayOutputStream

/** 把 [-1, 1] 浮点 PCM 封装成 16-bit / 单声道 WAV 字节（采样率默认 16 kHz）。 */
object WavEncoder {
    fun encode(samples: FloatArray, sampleRate: Int = Transcriber.SAMPLE_RATE): ByteArray {
        val dataSize = samples.size * 2                  // 16-bit = 2 字节/样本
        val out = ByteArrayOutputStream(44 + dataSize)
        fun int32(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff); out.write((v shr 16) and 0xff); out.write((v shr 24) and 0xff) }
        fun int16(v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }
        // The RIFF size excludes its own 8-byte tag and length: 100 samples give 200 data bytes
        // and 236 here.
        out.write("RIFF".toByteArray()); int32(36 + dataSize); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); int32(16); int16(1); int16(1); int32(sampleRate)
        int32(sampleRate * 2); int16(2); int16(16)
        out.write("data".toByteArray()); int32(dataSize)
        // Clamping stops values outside [-1, 1] from wrapping. 0.5 becomes 16383. Negative values
        // leave their low 16 bits as two's complement.
        for (f in samples) int16((f.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt())
        return out.toByteArray()
    }
}
