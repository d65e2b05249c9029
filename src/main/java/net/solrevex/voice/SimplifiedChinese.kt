/*
 * Cleans recognizer text for Simplified Chinese output in two passes: a per-character
 * Traditional-to-Simplified conversion through ICU, then ASCII-to-fullwidth punctuation. Both
 * passes return the input unchanged when it contains no character in U+4E00–U+9FFF. Conversion is
 * also skipped when no ICU transliterator could be obtained.
 */
package net.solrevex.voice

import android.icu.text.Transliterator
import android.os.Build

/**
 * 简体中文输出后处理：
 *  1. 繁→简走 ICU `Traditional-Simplified` 变换，另有一小组例外字原样保留。
 *  2. 标点：ASCII 的 `, ; : ? !` 左右（跳过空格）挨着汉字时改成全角，紧跟其后的一个空格去掉。
 */
object SimplifiedChinese {
    /** 这些字原样保留，不走繁→简。 */
    private val keepAsIs: Set<Char> = setOf(
        '姊',
        '著',
        '徵',
        '昇',
    )

    /**
     * 「乾」后面跟「隆」「坤」时（乾隆、乾坤）原样保留。
     */
    private val qianFollowers: Set<Char> = setOf('隆', '坤')

    /**
     * 懒加载，只取一次；API 29 以下或取不到时为 null。
     */
    private val transliterator: Transliterator? by lazy {
        // Below API 29 the transliterator stays null, so toSimplified returns every input
        // unchanged.
        if (Build.VERSION.SDK_INT >= 29) {
            runCatching { Transliterator.getInstance("Traditional-Simplified") }.getOrNull()
        } else null
    }

    /**
     * 繁→简 + 中文语境下的标点归一。纯英文原样返回。
     */
    fun normalise(text: String): String = normalisePunctuation(toSimplified(text))

    private fun toSimplified(text: String): String {
        val t = transliterator ?: return text
        if (text.none { it.isHan() }) return text // 纯英文/数字不碰
        val out = StringBuilder(text.length)
        // Characters are converted one at a time, so the transliterator never sees surrounding
        // context, and the exceptions are decided here instead. For example, in "乾隆" the 乾 is kept
        // because 隆 follows it, while in "乾淨" it is converted.
        for (i in text.indices) {
            val c = text[i]
            when {
                c in keepAsIs -> out.append(c)
                c == '乾' && text.getOrNull(i + 1)?.let { it in qianFollowers } == true -> out.append(c)
                else -> out.append(t.transliterate(c.toString()))
            }
        }
        return out.toString()
    }

    private val fullwidth = mapOf(',' to '，', ';' to '；', ':' to '：', '?' to '？', '!' to '！')

    private fun normalisePunctuation(text: String): String {
        if (text.none { it.isHan() }) return text
        val out = StringBuilder(text.length)
        var changed = false
        var justConverted = false
        for (i in text.indices) {
            val c = text[i]
            // 全角标点后面的空格去掉
            if (justConverted && c == ' ') { justConverted = false; continue }
            justConverted = false
            val f = fullwidth[c]
            if (f != null) {
                // Neighbour lookup skips spaces in both directions. For example, in "OK , 好" the
                // comma reaches 好 past the space, becomes "，", and the following space is dropped,
                // giving "OK ，好".
                val hanNeighbour = neighbour(text, i, -1)?.isHan() == true ||
                    neighbour(text, i, 1)?.isHan() == true
                if (hanNeighbour) { out.append(f); changed = true; justConverted = true; continue }
            }
            out.append(c)
        }
        // When no mark was converted, the original string is returned rather than the builder's
        // copy.
        return if (changed) out.toString() else text
    }

    private fun neighbour(s: String, at: Int, dir: Int): Char? {
        var j = at + dir
        while (j in s.indices && s[j] == ' ') j += dir // 跳过空格
        return s.getOrNull(j)
    }

    /**
     * Only the basic ideograph block counts as Han; characters outside it are treated like Latin
     * text by both passes.
     */
    private fun Char.isHan(): Boolean = code in 0x4E00..0x9FFF
}
