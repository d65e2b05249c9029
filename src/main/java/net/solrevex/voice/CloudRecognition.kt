/*
 * Sends recorded audio to an OpenAI-style /audio/transcriptions endpoint and returns the
 * transcript in simplified characters, or null. The on/off state lives only in whether a flag file
 * exists in the app's files directory. The cloud path also requires the configured AI provider's
 * base URL to contain one of two host substrings. transcribe re-checks both conditions, streams a
 * hand-built multipart body and logs every outcome through DiagLog. prompt builds the context text
 * from the words before the cursor and the user's self-description.
 */
package net.solrevex.voice

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 可选的云端辅助识别。
 *
 * 1. 默认关闭。开了之后音频会发出手机。
 * 2. 用用户自己 AI 设置里那个 OpenAI 兼容的端点和 key，不另建一套凭据存储。
 * 3. **任何一条失败都退回本机识别**。没网、超时、返回解析不出来——都返回 null。
 */
object CloudRecognition {

    private const val FLAG = "enhanced-recognition"

    private fun flagFile(ctx: Context) = File(ctx.filesDir, FLAG)

    fun isEnabled(ctx: Context): Boolean = flagFile(ctx).exists()

    /**
     * Errors while writing or deleting the flag file are dropped, so a failed toggle silently
     * keeps the previous state.
     */
    fun setEnabled(ctx: Context, on: Boolean) {
        runCatching {
            if (on) flagFile(ctx).writeText("1") else flagFile(ctx).delete()
        }
    }

    /** 端点是不是 OpenAI 家的。不是的话，开关打开也没用。 */
    fun hasCredentials(ctx: Context): Boolean {
        // With no provider configured, there are no credentials.
        val p = AI.provider(ctx) ?: return false
        // The match is a substring test on the lowercased URL.
        val base = p.baseURL.lowercase()
        // 端点可以是 openai.com，也可以是 Azure 上的 OpenAI。其他端点不去碰。
        return base.contains("openai.com") || base.contains("azure.com")
    }

    /** 给设置页看的一句话。 */
    fun engineName(ctx: Context): String? =
        if (hasCredentials(ctx)) "OpenAI" else null

    /** 开关打开、且端点可用时才走云端。 */
    fun shouldUseCloud(ctx: Context): Boolean {
        if (!isEnabled(ctx)) return false
        return hasCredentials(ctx)
    }

    /**
     * 用云端识别一段音频。
     *
     * @param nearby 光标前的文字，作为 Whisper 的 prompt 前文。
     *
     * 返回 null 表示"没拿到，请本机自己来"。不抛异常。
     */
    fun transcribe(ctx: Context, samples: FloatArray, nearby: String? = null): String? {
        if (!shouldUseCloud(ctx)) return null
        val p = AI.provider(ctx) ?: return null

        val url = p.baseURL.trimEnd('/')
        return try {
            // The nanoTime value makes the separator differ between requests. For the parts to
            // split correctly, it must not occur inside the WAV bytes or the field values.
            val boundary = "solrevex-${System.nanoTime()}"
            val conn = (URL("$url/audio/transcriptions").openConnection()
                    as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 40000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("Authorization", "Bearer ${p.key}")
            }

            // The body is written in order: the file part, then the model and prompt fields, then
            // the closing boundary with its trailing double dash. Each part ends with CRLF before
            // the next boundary line.
            conn.outputStream.use { out ->
                fun field(name: String, value: String) {
                    out.write("--$boundary\r\n".toByteArray())
                    out.write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n"
                        .toByteArray())
                    out.write("$value\r\n".toByteArray())
                }

                out.write("--$boundary\r\n".toByteArray())
                out.write("Content-Disposition: form-data; name=\"file\"; filename=\"a.wav\"\r\n"
                    .toByteArray())
                out.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
                out.write(WavEncoder.encode(samples))
                out.write("\r\n".toByteArray())

                field("model", "whisper-1")
                field("prompt", prompt(ctx, nearby))
                out.write("--$boundary--\r\n".toByteArray())
            }

            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (conn.responseCode != 200) {
                DiagLog.write(ctx, "增强识别：接口返回 ${conn.responseCode}，退回本机")
                return null
            }

            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // optString gives an empty string when "text" is absent. That case and an
            // all-whitespace transcript both fall back to on-device recognition.
            val out = JSONObject(text).optString("text").trim()
            if (out.isEmpty()) {
                DiagLog.write(ctx, "增强识别：返回里没有文字，退回本机")
                null
            } else {
                // 繁体转简
                val simp = SimplifiedChinese.normalise(out)
                DiagLog.write(ctx, "增强识别：OpenAI 听到「$simp」")
                simp
            }
        } catch (e: Throwable) {
            // Catching Throwable rather than Exception also covers errors such as running out of
            // memory while encoding long audio, so this method never throws.
            DiagLog.write(ctx, "增强识别：${e.message ?: "出错"}，退回本机")
            null
        }
    }

    /** Whisper 的 prompt 不是指令，是前文——它会接着这段文字的风格往下写。 */
    private fun prompt(ctx: Context, nearby: String?): String {
        val parts = mutableListOf<String>()

        // 光标前的文字排在最前面，最多取 60 个字。
        nearby?.trim()?.takeIf { it.isNotEmpty() }?.let { parts += it.takeLast(60) }

        // 用户的个人介绍，让 Whisper 知道这次要往哪个领域听。
        val about = PersonalContext.aboutMe(ctx)
        if (about.isNotEmpty()) parts += about

        parts += "以下是普通话内容，简体字，用全角标点。"
        // A single replace pass collapses the doubled stop left where a part already ended in "。".
        // For example, "你好。" and "我是医生" join to "你好。。我是医生。…", which becomes "你好。我是医生。…".
        return parts.joinToString("。").replace("。。", "。")
    }
}
