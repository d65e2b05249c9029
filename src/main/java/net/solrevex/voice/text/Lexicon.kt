/*
 * Builds an immutable lexicon of correction maps, word lists, prompts and style options from one
 * JSON document. Both load overloads read the text, one through LexiconSync's cache-or-asset
 * lookup and one straight from a named asset, then hand it to parse. parse maps each top-level key
 * to one field. Absent keys become empty strings or empty collections, while malformed entries
 * inside arrays that are present make parse throw.
 */
package net.solrevex.voice.text

import android.content.Context
import android.content.res.AssetManager
import net.solrevex.voice.LexiconSync
import org.json.JSONArray
import org.json.JSONObject

/**
 * 热词 / 修正词库 —— 从 **lexicon.json** 加载。
 *
 * json 默认在 assets/lexicon.json，结构见该文件。
 */
data class Lexicon(
    val promptLexicon: String,
    val corrections: Map<String, String>,
    val regexCorrections: List<RegexCorrection>,
    val fillers: List<String>,
    val hallucinations: List<String>,
    val trailingHallucinations: List<String>,
    val questionWords: List<String>,
    val questionEmbedExtra: List<String>,
    val exclamations: List<String>,
    val incompleteTails: List<String>,
    val books: List<String>,
    val femaleWords: List<String>,
    val maleWords: List<String>,
    val neutralPersonWords: List<String>,
    val pronounWindow: Int,
    val replyPrompt: String,
    val replyStyles: List<ReplyStyle>,
    val translatePrompt: String,
    val aiPrompt: String,
    val aiTermsTemplate: String,
    val aiContextTemplate: String,
    val latinKeywords: List<String>,
    val coachEnglishPrompt: String,
    val spokenLevels: List<ReplyStyle>,
    val spokenTones: List<ReplyStyle>,
) {
    companion object {
        /** 默认：优先用词库缓存，没有就回退内置 assets。 */
        fun load(ctx: Context): Lexicon = parse(LexiconSync.cachedOrAsset(ctx, "lexicon"))

        /** 从指定资源加载。 */
        fun load(assets: AssetManager, name: String = "lexicon.json"): Lexicon =
            parse(assets.open(name).bufferedReader().use { it.readText() })

        /**
         * Missing strings default to "", and missing lists and maps default to empty through the
         * nullable helpers below, so a document holding only some keys still loads.
         */
        private fun parse(text: String): Lexicon {
            val o = JSONObject(text)
            // pronounWindow falls back to 12 when it is missing or not positive: 8 stays 8, while
            // 0 or -3 both become 12. latinKeywords keeps only the non-empty word values of its
            // objects.
            return Lexicon(
                promptLexicon = o.optString("promptLexicon"),
                corrections = o.optJSONObject("corrections").toMap(),
                regexCorrections = o.optJSONArray("regexCorrections").toList {
                    // getString makes pattern and template mandatory. An entry lacking either
                    // throws JSONException and the whole load fails, unlike ReplyStyle, whose
                    // fields fall back to "".
                    RegexCorrection(it.getString("pattern"), it.getString("template"))
                },
                fillers = o.optJSONArray("fillers").toStrings(),
                hallucinations = o.optJSONArray("hallucinations").toStrings(),
                trailingHallucinations = o.optJSONArray("trailingHallucinations").toStrings(),
                questionWords = o.optJSONArray("questionWords").toStrings(),
                questionEmbedExtra = o.optJSONArray("questionEmbedExtra").toStrings(),
                exclamations = o.optJSONArray("exclamations").toStrings(),
                incompleteTails = o.optJSONArray("incompleteTails").toStrings(),
                books = o.optJSONArray("books").toStrings(),
                femaleWords = o.optJSONArray("femaleWords").toStrings(),
                maleWords = o.optJSONArray("maleWords").toStrings(),
                neutralPersonWords = o.optJSONArray("neutralPersonWords").toStrings(),
                pronounWindow = o.optInt("pronounWindow", 12).takeIf { it > 0 } ?: 12,
                replyPrompt = o.optString("replyPrompt"),
                replyStyles = o.optJSONArray("replyStyles").toList {
                    // Each style entry must be a JSON object, and its key, label and hint default
                    // to "" when absent.
                    ReplyStyle(it.optString("key"), it.optString("label"), it.optString("hint"))
                },
                translatePrompt = o.optString("translatePrompt"),
                aiPrompt = o.optString("aiPrompt"),
                aiTermsTemplate = o.optString("aiTermsTemplate"),
                aiContextTemplate = o.optString("aiContextTemplate"),
                latinKeywords = o.optJSONArray("latinKeywords").toList { it.optString("word") }
                    .filter { it.isNotEmpty() },
                coachEnglishPrompt = o.optString("coachEnglishPrompt"),
                spokenLevels = o.optJSONArray("spokenLevels").toList {
                    // Spoken levels and tones use the same three-field shape as reply styles, so a
                    // missing field yields an empty string here too.
                    ReplyStyle(it.optString("key"), it.optString("label"), it.optString("hint"))
                },
                spokenTones = o.optJSONArray("spokenTones").toList {
                    ReplyStyle(it.optString("key"), it.optString("label"), it.optString("hint"))
                },
            )
        }

        /**
         * A null object, meaning the key was absent, yields an empty map. Otherwise the map is
         * pre-sized to the entry count.
         */
        private fun JSONObject?.toMap(): Map<String, String> {
            if (this == null) return emptyMap()
            val m = LinkedHashMap<String, String>(length())
            val it = keys()
            // Entries are inserted in the order keys() returns them, and the LinkedHashMap keeps
            // that order for callers.
            while (it.hasNext()) { val k = it.next(); m[k] = getString(k) }
            return m
        }

        /**
         * Reads each element as a string by index, so ["um", "uh"] becomes a two-element list in
         * the same order.
         */
        private fun JSONArray?.toStrings(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }

        /**
         * Applies build to every element. Any element that is not a JSON object makes
         * getJSONObject throw, so arrays read here must hold only objects.
         */
        private fun <T> JSONArray?.toList(build: (JSONObject) -> T): List<T> =
            if (this == null) emptyList() else (0 until length()).map { build(getJSONObject(it)) }
    }

    /** 一条正则文本修正：pattern 与替换模板。 */
    data class RegexCorrection(val pattern: String, val template: String)

    /** 输出风格（回复风格、口语级别、语气共用）：key、label 与 hint。 */
    data class ReplyStyle(val key: String, val label: String, val hint: String)
}
