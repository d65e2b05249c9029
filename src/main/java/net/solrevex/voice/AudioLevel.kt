/*
 * Reduces a buffer of float samples to two numbers, the overall RMS loudness and the
 * 95th-percentile absolute amplitude. Silence is judged from the percentile alone, through
 * Measurement.isSilent and the shared threshold.
 */
package net.solrevex.voice

import kotlin.math.sqrt

/**
 * 拿一段录进来的声音，判断它到底有没有人在说话。
 *
 * 判断的是这段声音响度的分布，而不是最响的一瞬：
 *   p95  95% 的采样比这个低 → 低于阈值即视为静音
 *   rms  全段平均响度
 */
object AudioLevel {

    // p95 低于这个值就视为静音。
    const val SILENCE_THRESHOLD = 0.012f

    data class Measurement(val rms: Float, val p95: Float) {
        val isSilent: Boolean get() = p95 < SILENCE_THRESHOLD
    }

    fun measure(samples: FloatArray): Measurement {
        // Empty input reports zeros, which isSilent treats as silence.
        if (samples.isEmpty()) return Measurement(0f, 0f)

        // 平方和用 double 累加，长录音时避免 float 精度损失。
        var sum = 0.0
        val abs = FloatArray(samples.size)
        for (i in samples.indices) {
            sum += samples[i] * samples[i]
            abs[i] = kotlin.math.abs(samples[i])
        }
        val rms = sqrt(sum / samples.size).toFloat()

        // 95 分位数（线性插值），个别尖峰不会把它拉高。
        abs.sort()
        // With 10 samples, at = 8.55, so p95 is sorted value 8 plus 0.55 of the gap up to value 9.
        // Clamping hi covers a single sample, where lo is 0 and there is no next value.
        val at = 0.95f * (samples.size - 1)
        val lo = kotlin.math.floor(at).toInt()
        val hi = minOf(lo + 1, samples.size - 1)
        val p95 = abs[lo] + (abs[hi] - abs[lo]) * (at - lo)

        return Measurement(rms, p95)
    }
}
