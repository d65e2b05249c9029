/*
 * Stores one chat-completion provider configuration as JSON in the app's files directory and uses
 * it to send a system and user message pair over HTTP, returning the first choice's text.
 * Refinement, translation and smart replies each build a system instruction, either from the
 * lexicon or from a ScriptureText engine, then route it through chat. chat checks the provider,
 * posts the request and turns HTTP errors into Failure. Reply output is split into clean candidate
 * lines by parseCandidates. Each availability check needs a usable provider plus a non-blank
 * prompt or reply styles from the lexicon.
 */
package net.solrevex.voice

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import net.solrevex.voice.text.Lexicon
import net.solrevex.voice.text.ScriptureText
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 精炼——用户自己的 key，绝不绕道。
 *
 * 核心就一个口子：拿转写原文 + 打包进来的精炼指令，调一次大模型，返回精炼文。
 * 想接别家？这整个文件就是你要的边界——贴网关地址和 key 就行（OpenAI 兼容接口都能用）。
 *
 * 两家内置预设都给的是**直连地址**（国内可连）：DeepSeek 和 Kimi。
 * OpenAI 在大陆要挂代理/网关，所以排在稍后，默认推荐 DeepSeek。
 */
object AI {
    /**
     * Substituted for the {n} placeholder in the reply prompt, so the model is asked for this many
     * candidates.
     */
    const val CANDIDATE_COUNT = 3
    const val REFINE_LIMIT = 2000

    data class Provider(val name: String, val baseURL: String, val model: String, val key: String) {
        /**
         * A provider counts as usable only when key, base URL and model are all non-blank;
         * provider() drops any other.
         */
        val isUsable get() = key.isNotBlank() && baseURL.isNotBlank() && model.isNotBlank()
    }

    /** 配置预设——name/url/model 给出来，用户只填 key。note 标一句地区说明。 */
    data class Preset(val name: String, val baseURL: String, val model: String, val note: String)

    /**
     * The entry with a blank URL and model lets the user type their own endpoint, and saveProvider
     * stores whatever URL and model are set alongside the key.
     */
    val presets: List<Preset> = listOf(
        // DeepSeek：官方直连，国内可用，三家里最省。
        Preset("DeepSeek", "https://api.deepseek.com", "deepseek-v4-flash", "大陆可直连、最便宜，推荐"),
        // Kimi：Moonshot 官方，国内直连
        Preset("Kimi", "https://api.moonshot.cn/v1", "moonshot-v2-8k", "大陆可直连"),
        Preset("OpenAI", "https://api.openai.com/v1", "gpt-5.6-luna", "大陆需要代理"),
        Preset("自定义", "", "", "自己填接口地址和模型名"),
    )

    /**
     * why holds a user-facing message, and it doubles as the exception message.
     */
    class Failure(val why: String) : Exception(why)

    private fun file(ctx: Context) = File(ctx.filesDir, "ai-provider.json")

    /** 取配置；没配或读不出 → null。测试里可以换掉来源。 */
    var providerOf: (Context) -> Provider? = { ctx ->
        runCatching {
            // A missing file or malformed JSON throws inside runCatching, so the result is null
            // instead of an exception; absent fields become empty strings through optString, which
            // isUsable then rejects.
            val o = JSONObject(file(ctx).readText())
            Provider(o.optString("name"), o.optString("baseURL"),
                     o.optString("model"), o.optString("key"))
        }.getOrNull()
    }

    /**
     * Returns null both when nothing is stored and when the stored entry lacks a key, URL or
     * model.
     */
    fun provider(ctx: Context): Provider? = providerOf(ctx)?.takeIf { it.isUsable }

    fun saveProvider(ctx: Context, provider: Provider?) {
        // A null provider or blank key deletes the file, so clearing the key removes the whole
        // configuration.
        if (provider == null || provider.key.isBlank()) { file(ctx).delete(); return }
        // URL, model and key are trimmed before storing, while the name is kept as given.
        file(ctx).writeText(JSONObject()
            .put("name", provider.name).put("baseURL", provider.baseURL.trim())
            .put("model", provider.model.trim()).put("key", provider.key.trim()).toString())
    }

    /**
     * 发一次对话。OpenAI 兼容格式——DeepSeek / OpenAI / 国内其它家都认这个。
     * system = 指令，user = 要精炼的原文。
     */
    fun chat(ctx: Context, system: String, user: String): String {
        // The provider check comes before the prompt check, so a missing key is reported first.
        val p = provider(ctx) ?: throw Failure("还没填 AI key——在 App 的「AI 功能」里填")
        if (system.isBlank()) throw Failure("词表里还没有提示词，先在 App 里「检查更新」")
        // Trailing slashes are stripped so that a base URL with or without a final slash yields
        // exactly one slash before chat/completions.
        val url = URL("${p.baseURL.trimEnd('/')}/chat/completions")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15000
            // Timeouts are in milliseconds: 15 seconds to connect and 40 seconds to wait on reads.
            readTimeout = 40000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer ${p.key}")
        }
        val body = JSONObject()
            .put("model", p.model)
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", user)))
        try {
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode blocks until the server answers the body written above.
            val code = conn.responseCode
            // Only 200 counts as success; 401, 402 and 429 get specific messages, and any other
            // code reports its number, e.g. 500 gives "接口返回 500".
            if (code != 200) {
                val msg = when (code) {
                    401 -> "key 不对或已失效"; 402 -> "厂商那边余额不足"
                    429 -> "太频繁了，等一下再试"; else -> "接口返回 $code"
                }
                throw Failure(msg)
            }
            val json = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // Takes choices[0].message.content; if that structure is missing, org.json throws
            // JSONException rather than Failure.
            val content = JSONObject(json)
                .getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content")
            // Content that is empty after trimming is treated as no reply and raises Failure.
            return content.trim().ifEmpty { throw Failure("接口没有返回内容") }
        } finally { conn.disconnect() }
    }

    /**
     * Reloads the lexicon on every call.
     */
    fun replyStyles(ctx: Context): List<Lexicon.ReplyStyle> = Lexicon.load(ctx).replyStyles

    /** 智能回复可用条件：AI 可用 + 词表里配了风格。 */
    fun smartReplyAvailable(ctx: Context): Boolean = provider(ctx) != null && replyStyles(ctx).isNotEmpty()

    @Throws(Failure::class)
    fun replyCandidates(ctx: Context, context: String, style: String): List<String> {
        val lex = Lexicon.load(ctx)
        // Fills the {context}, {style} and {n} placeholders (n = 3) and sends the result as the
        // system message, with a fixed request as the user message.
        val system = lex.replyPrompt.replace("{context}", context).replace("{style}", style).replace("{n}", CANDIDATE_COUNT.toString())
        if (lex.replyPrompt.isBlank()) throw Failure("词表里还没有提示词，先「检查更新」")
        val raw = chat(ctx, system, "请给我这几条回复。")
        val lines = parseCandidates(raw)
        // Raised when cleanup dropped every line the model returned.
        if (lines.isEmpty()) throw Failure("接口没有返回内容")
        return lines
    }

    /**
     * 把模型返回的几个候选解析成干净的纯文本数组。
     *
     * 模型偶尔仍会给带外壳的候选——去掉编号前缀 `1.`/`-`/`•`、去掉首尾引号/括号
     * `「」“”""''` ，并丢弃太短的。不猜修不好的。
     */
    fun parseCandidates(raw: String): List<String> {
        // Matches a leading marker such as "1.", "2)", "3、", a dash, a bullet or an asterisk,
        // together with the spaces around it.
        val bullet = Regex("""^\s*(\d+\s*[.、)．]|[-•*])\s*""")
        val wraps = listOf("「" to "」", "“" to "”", "\"" to "\"", "'" to "'")
        // Trace: "1. 「好的」" loses its marker to give "「好的」", the corner brackets come off to give
        // "好的", and at two characters it is kept.
        return raw.split("\n").mapNotNull { line ->
            var s = bullet.replace(line.trim(), "")
            for ((a, b) in wraps) {
                // Pairs are tried in list order, and each strips one character from both ends, so
                // differently nested wrappers can both be removed.
                if (s.length > 2 && s.startsWith(a) && s.endsWith(b)) {
                    s = s.substring(1, s.length - 1)
                }
            }
            s = s.trim()
            // Lines shorter than two characters after cleanup, including blank ones, are dropped.
            if (s.length < 2) null else s
        }
    }

    // 翻译指令从词表读，再拼上个人背景；没配就译不了（需要提示词）。
    fun translateAvailable(ctx: Context): Boolean =
        provider(ctx) != null && Lexicon.load(ctx).translatePrompt.isNotBlank()

    @Throws(Failure::class)
    fun translate(ctx: Context, text: String): String {
        val sys = Lexicon.load(ctx).translatePrompt
        if (sys.isBlank()) throw Failure("词表里还没有提示词，先「检查更新」")
        // The personal context is appended to the lexicon's translate prompt in the system
        // message, and the text is the only user message.
        return chat(ctx, sys + PersonalContext.forAI(ctx), text).trim()
    }

    /** AI 精炼可用吗？要有可用配置，词表里也要有精炼指令。 */
    fun refineAvailable(ctx: Context): Boolean =
        provider(ctx) != null && !Lexicon.load(ctx).aiPrompt.isBlank()

    /**
     * 把原文丢给大模型精炼。指令由 [engine] 按原文和 [context] 生成。
     */
    @Throws(Failure::class)
    fun refine(ctx: Context, engine: ScriptureText, text: String,
               context: String? = null): String {
        // The engine builds the system instruction from the text and optional context, and a blank
        // result stops before any network call.
        val sys = engine.aiInstructions(text, context)
        if (sys.isBlank()) throw Failure("词表里还没有提示词，先「检查更新」")
        // 个人背景拼进 system（指令的一部分），原文仍是唯一的 user 内容。
        return chat(ctx, sys + PersonalContext.forAI(ctx), text).trim()
    }
}
