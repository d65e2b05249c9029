/*
 * Loads a pinyin lexicon from JSON into lookup tables and answers three kinds of query: splitting
 * letters into syllables, proposing words or characters for typed pinyin, and mapping characters
 * back to pinyin or homophones. Every public method starts with read, which reuses the cached
 * Loaded unless the OTA file's modification time has changed. When the lexicon cannot be read or
 * parsed, those methods return an empty list or null. candidates relies on segment, while
 * homophonePrefill and syllablesOf use the character-to-syllable index built at load time.
 */
package net.solrevex.voice.text

import android.content.Context
import net.solrevex.voice.LexiconSync
import org.json.JSONObject
import java.io.File
import kotlin.math.ln
import kotlin.math.max

/**
 * 国语拼音引擎：拼写(分词) → 候选汉字/词 → 给定汉字找拼音。
 *
 * 整表在首次使用时解析并缓存，OTA 词典更新后重新加载。
 */
object PinyinEngine {

    /**
     * consumed is the number of pinyin letters this candidate covers; homophone prefills use 0.
     */
    data class Candidate(val text: String, val consumed: Int)

    private class Tables(
        val syllables: List<String>,              // 音节表
        val chars: Map<String, String>,           // syllable -> 候选汉字串
        val words: Map<String, List<String>>,     // pinyin -> 候选词
        val syllableWeight: Map<String, Int>,     // 音节权重（切分打分用）
    )

    /**
     * maxSyllable bounds the DP window and falls back to 6 when the syllable list is empty. The +1
     * in totalWeight keeps the denominator non-zero even with no weights.
     */
    private class Loaded(val tables: Tables) {
        val syllables = tables.syllables.toSet()
        val maxSyllable = tables.syllables.maxOfOrNull { it.length } ?: 6
        val totalWeight = tables.syllableWeight.values.sumOf { it.toDouble() } + 1
        // 汉字 → 含该字的音节（按 chars 表顺序）
        val syllablesOf: Map<Char, List<String>>
        /**
         * A character listed under several syllables gets each of them, in the iteration order of
         * chars, so syllablesOf depends on that order for a character's first reading.
         */
        init {
            val map = HashMap<Char, MutableList<String>>()
            for ((syllable, charString) in tables.chars) {
                for (ch in charString) {
                    map.getOrPut(ch) { ArrayList() }.add(syllable)
                }
            }
            syllablesOf = map
        }
    }

    @Volatile private var loaded: Loaded? = null
    /**
     * -1 never equals a real stamp (lastModified or 0), so the first call always loads.
     */
    @Volatile private var loadedStamp = -1L

    private fun read(ctx: Context): Loaded? {
        // OTA 词典落地后 lastModified 变化 → 失效缓存、读最新版；文件不存在恒 0
        val stamp = File(ctx.filesDir, "ota-pinyin.json")
            .let { if (it.isFile) it.lastModified() else 0L }
        loaded?.let { if (loadedStamp == stamp) return it }
        // A failed read or parse returns null but keeps any earlier cache and stamp, so the next
        // call tries again.
        val text = runCatching {
            LexiconSync.cachedOrAsset(ctx, "pinyin")
        }.getOrNull() ?: return null
        val tables = runCatching {
            parse(JSONObject(text))
        }.getOrNull() ?: return null
        return Loaded(tables).also {
            loaded = it
            loadedStamp = stamp
        }
    }

    /**
     * A missing key or a wrong type throws JSONException, which read turns into null.
     */
    private fun parse(json: JSONObject): Tables {
        val syllables = json.getJSONArray("syllables").let { arr ->
            List(arr.length()) { i -> arr.getString(i) }
        }
        val chars = json.getJSONObject("chars").let { obj ->
            obj.keys().asSequence().associateWith { obj.getString(it) }
        }
        val words = json.getJSONObject("words").let { obj ->
            obj.keys().asSequence().associateWith { key ->
                val arr = obj.getJSONArray(key)
                List(arr.length()) { i -> arr.getString(i) }
            }
        }
        val syllableWeight = json.getJSONObject("syllableWeight").let { obj ->
            obj.keys().asSequence().associateWith { obj.getInt(it) }
        }
        return Tables(syllables, chars, words, syllableWeight)
    }

    fun isAvailable(ctx: Context): Boolean = read(ctx) != null

    /**
     * 整句最优切分（Unigram 模型 DP）：score = Σ ln((weight(音节)+1)/总权重)。
     * 未登录的单字符 -25 罚分兜底，保证 DP 恒可行。
     * [input] 先转小写，只保留字母。
     */
    fun segment(ctx: Context, input: String): List<String> {
        val l = read(ctx) ?: return emptyList()
        return segment(input.lowercase().filter { it.isLetter() }, l)
    }

    private fun segment(input: String, l: Loaded): List<String> {
        val n = input.length
        if (n == 0) return emptyList()
        // best[i] holds the best log-score for the first i letters, and back[i] holds the start of
        // its last segment. For example, with totalWeight 200 and each of xian, xi and an weighted
        // 99, xian scores ln(0.5) ≈ -0.69 while xi+an scores about -1.39, so xian wins.
        val best = DoubleArray(n + 1) { Double.NEGATIVE_INFINITY }
        val back = IntArray(n + 1) { -1 }
        best[0] = 0.0
        for (i in 1..n) {
            val from = max(0, i - l.maxSyllable)
            for (j in from until i) {
                if (best[j] == Double.NEGATIVE_INFINITY) continue
                val seg = input.substring(j, i)
                val score = if (seg in l.syllables) {
                    // A syllable with no weight entry counts as weight 1, giving
                    // ln(2/totalWeight).
                    ln(((l.tables.syllableWeight[seg] ?: 1) + 1) / l.totalWeight)
                } else if (seg.length == 1) {
                    -25.0   // 未登录单字符兜底
                } else continue
                if (best[j] + score > best[i]) {
                    best[i] = best[j] + score
                    back[i] = j
                }
            }
        }
        val segments = ArrayList<String>()
        var i = n
        while (i > 0 && back[i] >= 0) {
            segments.add(input.substring(back[i], i))
            i = back[i]
        }
        return segments.reversed()
    }

    /**
     * 拼音 → 候选，按优先级：
     *  1. 切分后前 k 个音节（k 由长到短，至少 2 个）拼成的串对应的词
     *  2. 首音节的单字
     *  3. 首音节查不到单字时，按最长可补全的前缀回退到以它开头的音节的单字
     *  每项带 consumed = 本候选覆盖的拼音字符数。
     * [recent] 用户本句已输出的字词：命中的候选提到最前。
     */
    fun candidates(
        ctx: Context,
        input: String,
        recent: List<String> = emptyList(),
        limit: Int = 24,
    ): List<Candidate> {
        val py = input.lowercase().filter { it.isLetter() }   // 韵母可含 v（如 nv）
        if (py.isEmpty()) return emptyList()
        val l = read(ctx) ?: return emptyList()
        val t = l.tables

        val segments = segment(py, l)
        val out = ArrayList<Candidate>()   // 插入序即优先级
        val seen = HashSet<String>()
        fun push(text: String, c: Int) {
            if (text.isNotEmpty() && seen.add(text)) out.add(Candidate(text, c))
        }
        // Longer chunks are tried first, so whole-phrase words come ahead of shorter ones. For
        // example, [ni, hao, ma] looks up "nihaoma" and then "nihao".
        if (segments.size >= 2) {
            for (k in segments.size downTo 2) {
                val chunk = segments.take(k).joinToString("")
                for (w in t.words[chunk].orEmpty()) push(w, chunk.length)
            }
        }
        val first = segments.firstOrNull()
        val firstChars = first?.let { t.chars[it] }
        if (first != null && firstChars != null) {
            firstChars.forEach { push(it.toString(), first.length) }
        } else {
            // 首音节查不到单字：逐字缩短前缀直到有音节以它开头，再按音节权重取这些音节的字
            var prefix = py
            while (prefix.isNotEmpty() && l.syllables.none { it.startsWith(prefix) }) {
                prefix = prefix.dropLast(1)
            }
            if (prefix.isEmpty()) return emptyList()
            for (s in t.syllables.filter { it.startsWith(prefix) }
                .sortedByDescending { t.syllableWeight[it] ?: 0 }) {
                t.chars[s].orEmpty().forEach { push(it.toString(), prefix.length) }
                // The limit is checked only after a whole syllable's characters, so out can
                // overshoot until the final take.
                if (out.size >= limit) break
            }
        }
        // 跟读命中提前
        val recentSet = recent.toSet()
        val hits = out.filter { it.text in recentSet }
        if (hits.isNotEmpty()) {
            // 多个命中按输出顺序排（先说的在左）
            val order = recent.withIndex().associate { (i, w) -> w to i }
            val sortedHits = hits.sortedBy { order[it.text] ?: 0 }
            val rest = out.filterNot { it.text in recentSet }
            out.clear()
            out.addAll(sortedHits)
            out.addAll(rest)
        }
        return out.take(limit)
    }

    /**
     * 同音预填：单个汉字 → 它本身排在首位，随后是与它同音（任一读音）的字。
     */
    fun homophonePrefill(ctx: Context, text: String, limit: Int = 24): List<Candidate> {
        val l = read(ctx) ?: return emptyList()
        // Only a single UTF-16 unit is handled; characters outside the BMP return empty.
        if (text.length != 1) return emptyList()   // 只处理单字
        val ch = text[0]
        val syllables = l.syllablesOf[ch] ?: return emptyList()   // 非汉字拼不出
        val out = mutableListOf(Candidate(text, 0))
        val seen = mutableSetOf(ch)
        // seen already holds the input character, so it appears only once, at the front.
        for (s in syllables) {
            l.tables.chars[s].orEmpty().forEach { c ->
                if (seen.add(c)) out.add(Candidate(c.toString(), 0))
            }
        }
        return out.take(limit)
    }

    /**
     * 汉字串 → 无分隔拼音串（每字取第一个读音）；有字查不到或结果为空时返回 null。
     */
    fun syllablesOf(ctx: Context, text: String): String? {
        val l = read(ctx) ?: return null
        val sb = StringBuilder()
        for (ch in text) {
            // Only the first reading is used, and any character without a syllable makes the whole
            // result null. An empty text produces "" and therefore null as well.
            val s = l.syllablesOf[ch]?.firstOrNull() ?: return null
            sb.append(s)
        }
        return sb.toString().ifEmpty { null }
    }
}
