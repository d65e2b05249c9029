/*
 * Keeps an English-practice switch as a marker file in filesDir and, when it is on, turns one
 * finished sentence into AI feedback. feedback first checks the switch, whether a provider and a
 * lexicon prompt exist, and the sentence length, so no request is sent unless all of them pass. It
 * then logs every result to DiagLog: advice, nothing to change, or the error message.
 */
package net.solrevex.voice

import android.content.Context
import net.solrevex.voice.text.Lexicon
import java.io.File

/**
 * 英文练习开关，默认关（标记文件不存在）。打开之后，每句说完再发一次 AI 请求，
 * 拿回对这句英文的点评。
 */
object EnglishCoach {
    private const val FLAG = "english-coach"

    private fun flagFile(ctx: Context) = File(ctx.filesDir, FLAG)

    fun isEnabled(ctx: Context): Boolean = flagFile(ctx).exists()

    fun setEnabled(ctx: Context, on: Boolean) {
        try {
            // writeText creates the marker and delete removes it; any error is swallowed, so a
            // failed toggle just leaves the previous state in place.
            if (on) flagFile(ctx).writeText("1") else flagFile(ctx).delete()
        } catch (_: Throwable) {
        }
    }

    /** 配了 AI、且词表里有英文练习的问法，才能用。 */
    fun available(ctx: Context): Boolean =
        AI.provider(ctx) != null && Lexicon.load(ctx).coachEnglishPrompt.isNotBlank()

    /** 太短的不值当去问，省一次联网。 */
    fun worthAsking(text: String): Boolean = text.trim().length >= 4

    /**
     * 返回要给你看的点评；没开、用不了、太短、没什么可说或问不到，都返回 null。
     * 结果都会写进诊断日志。
     */
    fun feedback(ctx: Context, said: String): String? {
        if (!isEnabled(ctx) || !available(ctx) || !worthAsking(said)) return null
        val prompt = Lexicon.load(ctx).coachEnglishPrompt
        if (prompt.isBlank()) return null
        return try {
            val advice = AI.chat(ctx, prompt, said).trim()
            // A blank reply or "OK" in any case means nothing to change and yields null; for
            // example " ok " trims to "ok" and counts as OK.
            if (advice.isEmpty() || advice.equals("OK", ignoreCase = true)) {
                DiagLog.write(ctx, "英文练习：这句没什么要改的")
                null
            } else {
                DiagLog.write(ctx, "英文练习：$advice")
                advice
            }
        } catch (e: Throwable) {
            DiagLog.write(ctx, "英文练习：问不到（${e.message ?: "出错"}）")
            null
        }
    }
}
