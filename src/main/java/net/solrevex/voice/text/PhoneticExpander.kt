/*
 * Turns a pure-Han hotword into a regex that also accepts homophones at some positions. Any common
 * words that pattern would wrongly hit are blocked by a negative lookahead. load builds the
 * instance from an asset JSON of homophone groups and common words. expand first opens every
 * position. It then greedily closes positions until at most MAX_COLLISIONS common words need
 * protecting or none stay open. Closed positions must match literally.
 */
package net.solrevex.voice.text

import android.content.res.AssetManager
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * 热词同音展开：把热词展开成「同音替换字」正则，并用负向前瞻排除会被误改的常用词。
 *
 * 数据来自 assets/phonetics.json：groups 为同音字组，commonWords 为常用词表。
 * 受护常用词超过 [MAX_COLLISIONS] 个时，逐个收回展开字，直到够少或一个字都放不开。
 */
class PhoneticExpander private constructor(
    private val groups: List<String>,
    private val commonWords: List<String>,
) {
    data class Expansion(
        val pattern: String?,       // 安全正则；null=整词放弃
        val protected: List<String>,// 受护常用词
        val openedCount: Int,       // 放开了几个字
        val reason: String,         // 决策说明
    )

    /** 同音组成员归属（汉字 → 它出现在哪些组号）。 */
    private val groupsOf: Map<Char, List<Int>> = HashMap<Char, MutableList<Int>>().also { map ->
        groups.forEachIndexed { gi, g -> g.forEach { map.getOrPut(it) { mutableListOf() }.add(gi) } }
    }

    /**
     * The result always includes c itself. A character in no group gets only itself, so its class
     * is just [c].
     */
    private fun homophones(c: Char): Set<Char> =
        groupsOf[c]?.let { gs -> c.toString().toHashSet().apply { gs.forEach { addAll(groups[it].toSet()) } } }
            ?: setOf(c)

    fun expand(word: String): Expansion {
        val chars = word.toCharArray()
        if (chars.size < MIN_LENGTH)
            return Expansion(null, emptyList(), 0, "只有 ${chars.size} 个字，太短——同音的词太多，认不准")
        if (chars.any { it !in '\u4e00'..'\u9fff' })
            return Expansion(null, emptyList(), 0, "只处理纯汉字的词")

        val homoph = chars.map { homophones(it) }
        // 同长、每个字都落在对应同音集合里的常用词，才可能被展开后的正则误中
        val reachable = commonWords.filter {
            it.length == chars.size && it != word && it.indices.all { i -> it[i] in homoph[i] }
        }

        val opened = chars.indices.toMutableSet()
        var protectedWords = reachable
        while (protectedWords.size > MAX_COLLISIONS && opened.isNotEmpty()) {
            // For each open index, count how many reachable words would still match if that index
            // were closed, and drop the index with the smallest count. Ties go to the highest
            // index. With counts 2, 2, 5 at indices 0, 1, 2, index 1 is dropped.
            val drop = opened.minWithOrNull(compareBy({ i ->
                reachable.count { w -> w.indices.all { it in opened - setOf(i) || w[it] == chars[it] } }
            }, { -it }))!!
            opened.remove(drop)
            // A word stays protected only if it differs from the hotword at open positions alone.
            protectedWords = reachable.filter { w -> w.indices.all { it in opened || w[it] == chars[it] } }
        }

        // The loop ends with at most three protected words, or with no open positions. Only the
        // second case rejects the word here.
        if (opened.isEmpty())
            return Expansion(null, protectedWords, 0, "读音太普通，一个字都放不开——展开出不了价值")

        // Open positions become sorted character classes; closed ones are quoted literally. The
        // lookahead sits before the whole pattern.
        val pattern = chars.indices.joinToString("") { i ->
            if (i in opened) "[" + homoph[i].sorted().joinToString("") + "]"
            else Pattern.quote(chars[i].toString())
        }.let { if (protectedWords.isEmpty()) it else "(?!${protectedWords.joinToString("|")})$it" }

        val note = if (protectedWords.isEmpty())
            "放开 ${opened.size}/${chars.size} 字，没撞上常用词" else
            "放开 ${opened.size}/${chars.size} 字，已保护 ${protectedWords.size} 个常用词"
        return Expansion(pattern, protectedWords, opened.size, note)
    }

    companion object {
        private const val MIN_LENGTH = 3        // 少于这么多字的词不展开
        private const val MAX_COLLISIONS = 3    // 受护常用词数上限，超过就继续收回展开字

        /** assets/phonetics.json → 引擎；失败返回 null。 */
        fun load(assets: AssetManager): PhoneticExpander? = try {
            val text = assets.open("phonetics.json").bufferedReader().use { it.readText() }
            val json = JSONObject(text)
            val groupsArr = json.getJSONArray("groups")
            val wordsArr = json.getJSONArray("commonWords")
            PhoneticExpander(
                groups = (0 until groupsArr.length()).map { groupsArr.getString(it) },
                commonWords = (0 until wordsArr.length()).map { wordsArr.getString(it) },
            )
        } catch (e: Exception) {
            // A missing asset, bad JSON or a missing key all end here as null.
            null
        }
    }
}
