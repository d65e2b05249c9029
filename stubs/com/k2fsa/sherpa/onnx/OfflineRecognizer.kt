// Stand-in for the sherpa-onnx Android library (com.k2fsa.sherpa.onnx), which no registry serves.
// It has only the members that Transcriber calls. Like the real one it refuses a missing model
// file; it recognises by handing the audio to Debian's pocketsphinx_continuous (pocketsphinx-en-us,
// through standin.Pocketsphinx), so it hears English and reports lang "en".
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File
import net.solrevex.voice.WavEncoder
import standin.Pocketsphinx

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineSenseVoiceModelConfig(
    val model: String = "",
    val language: String = "",
    val useInverseTextNormalization: Boolean = true,
)

data class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
    val decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String, val lang: String, val emotion: String, val event: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", "", "", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}

class OfflineRecognizer(assetManager: AssetManager? = null, val config: OfflineRecognizerConfig) {
    init {
        val model = File(config.modelConfig.senseVoice.model)
        require(model.isFile) { "model file not found: $model" }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        stream.result = OfflineRecognizerResult(Pocketsphinx.recognise(WavEncoder.encode(stream.samples, stream.sampleRate)), "en", "", "")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    fun release() {}
}
