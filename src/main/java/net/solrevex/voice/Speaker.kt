/*
 * Reads aloud the English sentence picked out of a reply, using the platform TextToSpeech engine
 * held in one shared object. speak first extracts the text, then makes sure the engine exists via
 * warmUp. Until the engine's init callback reports success, the latest text waits in pending and
 * is spoken from that callback. The engine, the ready flag and pending are shared state, and
 * release drops the engine so the next warmUp builds a new one.
 */
package net.solrevex.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * 听读兜底：用系统自带 TTS（Android 的 TextToSpeech）把回复里的英文念出来。
 *
 * 它只从回复里摘出 `更自然：` 后面的英文句子，不替你生成任何语言。
 */
object Speaker {

    private var engine: TextToSpeech? = null
    private var ready = false
    /**
     * Only the most recent text is kept, so a second speak before the engine is ready replaces the
     * first.
     */
    private var pending: String? = null

    /** 预热 TTS 引擎；已经有引擎就什么都不做。 */
    fun warmUp(ctx: Context) {
        if (engine != null) return
        engine = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            if (!ready) {
                DiagLog.write(ctx, "朗读：系统 TTS 起不来（status=$status）")
                return@TextToSpeech
            }
            // 依次试 UK、US、ENGLISH，系统声库有哪个用哪个；一个都没有就保持引擎默认语言。
            val wanted = listOf(Locale.UK, Locale.US, Locale.ENGLISH)
            val loc = wanted.firstOrNull { engine?.isLanguageAvailable(it) == TextToSpeech.LANG_AVAILABLE || engine?.isLanguageAvailable(it) == TextToSpeech.LANG_COUNTRY_AVAILABLE }
            if (loc != null) engine?.language = loc
            pending?.let { speakNow(it) }
            pending = null
        }
    }

    /** 把回复里的 `更自然：` 那句英文念出来；抠不出英文就只记一笔日志，不念。引擎还没就绪时先存着，就绪后再念。 */
    fun speak(ctx: Context, text: String) {
        val spoken = extractEnglish(text)
        if (spoken == null) {
            DiagLog.write(ctx, "朗读：这句里抠不出英文，不念")
            return
        }
        warmUp(ctx)
        if (ready) speakNow(spoken) else pending = spoken
    }

    fun stop() {
        try { engine?.stop() } catch (_: Throwable) {}
    }

    fun release() {
        try { engine?.stop(); engine?.shutdown() } catch (_: Throwable) {}
        engine = null
        ready = false
    }

    private fun speakNow(text: String) {
        // QUEUE_FLUSH cuts off anything still being spoken, so a new sentence replaces the old one
        // instead of queuing behind it.
        engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "solrevex")
    }

    /**
     * 从回复里拣出要念的英文：取 `更自然：` 后面的部分（没有这个标记就取整行），
     * 截到 `｜` 之前并去掉首尾空白；其中拉丁字母不足 3 个就返回 null。
     */
    fun extractEnglish(line: String): String? {
        val tail = line.substringAfter("更自然：", line)
        val spoken = tail.substringBefore('｜').trim()
        val letters = spoken.count { it in 'a'..'z' || it in 'A'..'Z' }
        return if (letters >= 3) spoken else null
    }
}
