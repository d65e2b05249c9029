/*
 * Stores the user's word list, saved phrases, stock replies and recently picked sentences as JSON
 * array files in the app's private files directory. Words and snippets go through the generic
 * readArray/writeArray pair, which map each array element to or from a JSONObject. Replies and
 * recent picks are plain string arrays handled inline. Every save rewrites the whole file, so
 * callers pass the full list, not a change.
 */
package net.solrevex.voice

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 用户的本子：我的词库 / 常用话 / 口头回复的常备句。
 *
 * 存在应用私有目录下的 JSON 文件里。
 */
object UserData {

    data class Word(val word: String, val heardAs: String)
    data class Snippet(val label: String, val text: String)

    // ---- 我的词库 ----
    fun words(ctx: Context): List<Word> = readArray(ctx, "my-words.json") {
        Word(it.getString("word"), it.getString("heardAs"))
    }

    fun saveWords(ctx: Context, list: List<Word>) =
        writeArray(ctx, "my-words.json", list) {
            JSONObject().put("word", it.word).put("heardAs", it.heardAs)
        }

    // ---- 常用话 ----
    fun snippets(ctx: Context): List<Snippet> = readArray(ctx, "snippets.json") {
        Snippet(it.getString("label"), it.getString("text"))
    }
    fun saveSnippets(ctx: Context, list: List<Snippet>) =
        writeArray(ctx, "snippets.json", list) {
            JSONObject().put("label", it.label).put("text", it.text)
        }

    // ---- 口头回复的常备句 ----
    fun replies(ctx: Context): List<String> {
        val f = File(ctx.filesDir, "replies.json")
        // An absent file means nothing has been saved yet, so the defaults are returned. Once
        // saveReplies has run, even with an empty list, the file exists and the defaults no longer
        // apply.
        if (!f.exists()) return DEFAULT_REPLIES   // 还没存过就用默认句库
        val arr = JSONArray(f.readText())
        return (0 until arr.length()).map { arr.getString(it) }
    }
    fun saveReplies(ctx: Context, list: List<String>) {
        val f = File(ctx.filesDir, "replies.json")
        f.writeText(JSONArray().apply { list.forEach { put(it) } }.toString())
    }

    // ---- 最近选用过的句子 ----
    fun recentPicks(ctx: Context): List<String> {
        val f = File(ctx.filesDir, "recent-picks.json")
        if (!f.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { arr.getString(it) }
        }.getOrDefault(emptyList())
    }
    /** 选中的放到最前，只留最近 40 个。 */
    fun rememberPick(ctx: Context, text: String) {
        // Example: stored [a, b, c] and picking b gives [b, a, c]. A new pick goes to the front,
        // and once the list holds 40 entries the oldest one falls off.
        val next = (listOf(text) + recentPicks(ctx).filter { it != text }).take(40)
        // Write failures are ignored, so the pick is simply not remembered.
        runCatching {
            File(ctx.filesDir, "recent-picks.json")
                .writeText(JSONArray().apply { next.forEach { put(it) } }.toString())
        }
    }

    private fun <T> readArray(ctx: Context, name: String, build: (JSONObject) -> T): List<T> {
        val f = File(ctx.filesDir, name)
        // A missing file or any parse failure, including a missing key read by getString, gives an
        // empty list rather than an error.
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { build(arr.getJSONObject(it)) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun <T> writeArray(ctx: Context, name: String, list: List<T>, build: (T) -> JSONObject) {
        val f = File(ctx.filesDir, name)
        JSONArray()
            .apply { list.forEach { put(build(it)) } }
            .let { f.writeText(it.toString()) }
    }

    // 没有 replies.json 时用的默认回复句。
    private val DEFAULT_REPLIES = listOf(
        "好的，收到！",
        "在忙，稍后回复你，抱歉！",
        "谢谢你！",
        "方便的时候回我一下，谢谢。",
        "我看一下，稍后答复。",
        "辛苦了！",
    )
}
