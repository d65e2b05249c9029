/*
 * Turns a whole recording of 16 kHz mono float samples into text using a sherpa-onnx SenseVoice
 * offline recognizer, with the language auto-detected. The constructor loads the model and tokens
 * files from the paths ModelStore gives and keeps one recognizer for the object's life. Each
 * transcribe call opens its own stream, decodes it, reads the result and frees the stream. It
 * returns trimmed text plus the language, emotion and event labels. release frees the recognizer,
 * and transcribe must not be called after it.
 */
package net.solrevex.voice

import android.content.Context
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig

/**
 * 本地转写。把 16kHz 单声道 float 波形 → 文字。
 *
 * sherpa-onnx 的 SenseVoice 模型，语种设为自动识别。
 */
class Transcriber(ctx: Context) {

    /** emotion / event 是同一次识别顺带给出的情绪与事件标签。 */
    data class Decoded(
        val text: String,
        val language: String,
        val emotion: String,
        val event: String,
    )

    private val recognizer: OfflineRecognizer

    init {
        val cfg = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
            modelConfig = OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = ModelStore.modelFile(ctx).absolutePath,
                    language = "auto",   // 自动识别语种
                    useInverseTextNormalization = true,
                ),
                tokens = ModelStore.tokensFile(ctx).absolutePath,
                numThreads = 2,
                debug = false,
            ),
            decodingMethod = "greedy_search",
        )
        recognizer = OfflineRecognizer(assetManager = null, config = cfg)
    }

    /** 传入整段录音的 PCM float 采样（单声道 16kHz），返回带语种与情绪的解码结果。 */
    fun transcribe(samples: FloatArray): Decoded {
        val stream = recognizer.createStream()
        // The rate passed here must match the featConfig sample rate; both use SAMPLE_RATE.
        stream.acceptWaveform(samples, SAMPLE_RATE)
        recognizer.decode(stream)
        val r = recognizer.getResult(stream)
        // The stream is released once the result has been read, so streams do not pile up across
        // calls.
        stream.release()
        // 模型给出情绪或事件时记一笔日志。
        if (r.emotion.isNotEmpty() || r.event.isNotEmpty()) {
            Log.d(TAG, "语种=${r.lang} 情绪=${r.emotion} 事件=${r.event}")
        }
        return Decoded(
            text = r.text.trim(),
            language = r.lang,
            emotion = r.emotion,
            event = r.event,
        )
    }

    fun release() = recognizer.release()

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val TAG = "Transcriber"
    }
}
