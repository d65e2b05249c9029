/*
 * Cleans raw Chinese text in a fixed order of steps. It trims the text, drops an echoed prompt and
 * rejects output that is empty, listed or looping. It then removes fillers and applies
 * corrections, rewrites spoken scripture references into 《Book》chapter:verse form, and can switch
 * 他 to 她 from nearby gender markers. Finally it makes punctuation fullwidth, adds question marks,
 * tidies spacing and adds end punctuation. All behaviour comes from the immutable Rules passed in;
 * aiInstructions and relevantTerms build a model prompt from the same lexicon.
 */
package net.solrevex.voice.text

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Maps a capture-group index to its text, or null when the index is past the pattern's group
 * count.
 */
private typealias Group = (Int) -> String?

class ScriptureText(private val rules: Rules) {

    // Step order matters: the hallucination check runs on the text before fillers and corrections
    // change it, and question marks are fixed before tidySpacing, whose ensureTerminal only adds a
    // mark when none ends the text.
    fun polish(input: String, gender: Boolean = true): String {
        var t = input.trim()
        if (t.isEmpty()) return ""

        val prompt = rules.lexicon.promptLexicon
        // The prompt's first 12 characters are compared, and only the echoed part is dropped.
        if (prompt.isNotEmpty() && t.startsWith(prompt.take(12))) {
            // Only the shared prefix is dropped. If the text matches the prompt for 15 characters
            // and then diverges, exactly 15 characters go.
            t = t.drop(t.commonPrefixWith(prompt).length).trim()
        }

        if (isHallucination(t)) return ""

        t = stripTrailingHallucination(t)

        // Fillers are removed as raw substrings anywhere in the text, one after another in list
        // order.
        for (f in rules.lexicon.fillers) t = t.replace(f, "")

        for ((pattern, template) in rules.regexCorrections) {
            t = pattern.matcher(t).replaceAll(template)
        }
        // Plain replacements run after the regex ones and in sequence, so one correction's output
        // can be matched by a later one.
        for ((wrong, right) in rules.sortedCorrections) {
            t = t.replace(wrong, right)
        }

        t = expandReferences(t)
        if (gender) t = fixPronounGender(t)
        t = fullwidthPunctuation(t)
        t = fixQuestionMarks(t)
        t = tidySpacing(t)
        return t
    }

    // Returns "" when no base prompt is configured. Otherwise the terms and context sections are
    // appended only when both the data and their template are non-empty.
    fun aiInstructions(text: String, context: String?): String {
        val parts = rules.lexicon
        if (parts.aiPrompt.isEmpty()) return ""

        var body = parts.aiPrompt
        val terms = relevantTerms(text)
        if (terms.isNotEmpty() && parts.aiTermsTemplate.isNotEmpty()) {
            body += parts.aiTermsTemplate.replace("{terms}", terms.joinToString("、"))
        }
        if (!context.isNullOrEmpty() && parts.aiContextTemplate.isNotEmpty()) {
            body += parts.aiContextTemplate.replace("{context}", context)
        }
        return body
    }

    fun relevantTerms(text: String, limit: Int = 40): List<String> {
        // Latin keywords always come first and are not filtered against the text. distinct keeps
        // the first occurrence, and the limit then cuts the combined list.
        val out = ArrayList<String>(rules.lexicon.latinKeywords)
        // A template qualifies if any single one of its characters appears anywhere in the text.
        val seen = text.toHashSet()
        for (rule in rules.lexicon.regexCorrections) {
            val canonical = rule.template
            // Only plain, all-CJK templates (no backreferences) that share a character with the text.
            if ("$" in canonical || canonical.length < 2 || canonical.any { it !in chineseRange }) continue
            if (canonical.any { it in seen }) out.add(canonical)
        }
        return out.distinct().take(limit)
    }

    // Each pass runs on the previous pass's output. A match is left unchanged when cn2num cannot
    // read a number. For example, chapter group "三" and verse group "十六" become c=3 and v=16,
    // giving "《Book》3:16".
    private fun expandReferences(input: String): String {
        var t = replace(rules.psalmVerse, input) { g ->
            val c = cn2num(g(1)); val v = cn2num(g(2))
            if (c != null && v != null) "《诗篇》$c:$v" else null
        }
        t = replace(rules.chapterVerseRange, t) { g ->
            val c = cn2num(g(2)); val v1 = cn2num(g(3)); val v2 = cn2num(g(4))
            if (c != null && v1 != null && v2 != null) "${book(g(1)!!)}$c:$v1-$v2" else null
        }
        t = replace(rules.chapterVerse, t) { g ->
            val c = cn2num(g(2)); val v = cn2num(g(3))
            if (c != null && v != null) "${book(g(1)!!)}$c:$v" else null
        }
        t = replace(rules.psalmOnly, t) { g ->
            val c = cn2num(g(1))
            if (c != null) "《诗篇》$c 篇" else null
        }
        t = replace(rules.chapterOnly, t) { g ->
            val c = cn2num(g(2))
            if (c != null) "${book(g(1)!!)}$c 章" else null
        }
        return t
    }

    // index is where the marker starts in the prefix; priority is (end position, marker length),
    // compared in that order.
    private data class Person(val gender: Char, val index: Int, val priority: Pair<Int, Int>)

    // Picks the marker ending closest to the pronoun; on a tie, the longer marker wins.
    private fun nearestPerson(prefix: CharArray): Person? {
        var best: Person? = null
        for ((word, g) in rules.genderMarkers) {
            // Example: marker A of length 2 at 6 ends at 8, and marker B of length 3 at 5 also
            // ends at 8. The tie goes to B, the longer one.
            val idx = lastIndexOf(word, prefix, prefix.size) ?: continue
            val pri = idx + word.size to word.size
            if (best == null || pri.first > best.priority.first ||
                (pri.first == best.priority.first && pri.second > best.priority.second)
            ) best = Person(g, idx, pri)
        }
        return best
    }

    // Scans backwards, so the match found is the last one ending at or before limit. With limit 5
    // and a two-character word, the first start tried is 3.
    private fun lastIndexOf(word: CharArray, chars: CharArray, limit: Int): Int? {
        if (word.isEmpty() || limit < word.size) return null
        var i = limit - word.size
        while (i > -1) {
            var match = true
            for (j in word.indices) {
                if (chars[i + j] != word[j]) { match = false; break }
            }
            if (match) return i
            i--
        }
        return null
    }

    // True when a male word ends 0–6 characters before the female marker and a coordinator lies
    // between them. A gap of 0 leaves nothing to check, so it is false. Example: in "父亲和母亲", "父亲"
    // ends at 2, the female marker starts at 3 and prefix[2] is '和', so the pronoun stays 他.
    private fun coordinatedWithMale(prefix: CharArray, femaleStart: Int): Boolean {
        for (male in rules.lexicon.maleWords) {
            val word = male.toCharArray()
            val idx = lastIndexOf(word, prefix, femaleStart) ?: continue
            val gap = femaleStart - (idx + word.size)
            if (gap !in 0 until 7) continue
            val end = idx + word.size
            for (k in end until femaleStart) if (prefix[k] in coordinators) return true
        }
        return false
    }

    // Lookups read the unchanged chars array while edits go to result, so a 她 written earlier
    // never affects a later decision. The prefix holds at most pronounWindow characters before the
    // pronoun.
    private fun fixPronounGender(input: String): String {
        if ("他" !in input || rules.genderMarkers.isEmpty()) return input
        val chars = input.toCharArray()
        val result = chars.copyOf()
        val window = rules.lexicon.pronounWindow
        for (i in chars.indices) {
            if (chars[i] != '他') continue
            if (i > 0 && chars[i - 1] in otherPronouns) continue
            if (i + 1 < chars.size && chars[i + 1] in nonHumanFollow) continue
            val prefix = chars.copyOfRange(maxOf(0, i - window), i)
            val person = nearestPerson(prefix) ?: continue
            if (person.gender == 'f' && !coordinatedWithMale(prefix, person.index)) {
                result[i] = '她'
            }
        }
        return String(result)
    }

    // Only half-width marks touching a CJK character (U+4E00–U+9FFF) are converted. The after-CJK
    // pattern also consumes one optional whitespace before the mark.
    private fun fullwidthPunctuation(input: String): String {
        var t = replace(punctAfterCjk, input) { g -> punctFull[g(1)] ?: g(0)!! }
        t = replace(punctBeforeCjk, t) { g -> punctFull[g(1)] ?: g(0)!! }
        return t
    }

    // A trailing 吗 always wins. Otherwise the embedded-question pattern vetoes, and only then are
    // the reduplicated forms and question words tested.
    private fun isQuestion(s: String): Boolean {
        if (qTail.matcher(s).find()) return true
        if (rules.questionEmbed.matcher(s).find()) return false
        return qReduplicated.matcher(s).find() || rules.questionWord.matcher(s).find()
    }

    // Example: "你要茶？还是咖啡" ends with a tail that has no terminator and begins with 还是, so it counts
    // as an alternative question.
    private fun isAltQuestion(s: String): Boolean {
        val last = s.indexOfLast { it == '？' || it == '?' }
        if (last < 0) return false
        val tail = s.substring(last + 1)
        if (tail.any { it in "。！？?\n" }) return false
        return tail.trimStart(' ').startsWith("还是")
    }

    // Only short texts, up to exclaimMax characters, can be exclamations.
    private fun isExclamation(s: String): Boolean {
        if (s.length > exclaimMax) return false
        return rules.exclamations.any { s.endsWith(it) }
    }

    private fun isIncomplete(s: String): Boolean = rules.incompleteTails.any { s.endsWith(it) }

    private fun fixQuestionMarks(input: String): String {
        // Inserts ？ after a 吗 that is directly followed by a non-punctuation, non-space character,
        // except in 干吗. Then each run ending in 。 whose body reads as a question has that 。
        // replaced. For example, "你去不去。" becomes "你去不去？".
        var t = midQuestionParticle.matcher(input).replaceAll("$1？")
        return replace(sentence, t) { g ->
            val body = g(0)!!.dropLast(1)
            if (isQuestion(body)) body + "？" else null
        }
    }

    // Spaces are inserted between Latin or digits and CJK before runs of spaces are collapsed, so
    // any doubled spaces this creates are merged. Spaces between CJK characters or beside
    // fullwidth punctuation are removed afterwards.
    private fun tidySpacing(input: String): String {
        var t = input.replace('　', ' ')
        t = digitThenCjk.matcher(t).replaceAll(" ")
        t = cjkThenDigit.matcher(t).replaceAll(" ")
        t = multiSpace.matcher(t).replaceAll(" ")
        t = spaceBetweenCjk.matcher(t).replaceAll("")
        t = spaceAfterFullwidth.matcher(t).replaceAll("").trim()
        return ensureTerminal(t)
    }

    // Empty text stays empty. Precedence is incomplete tail (……), then question, then exclamation,
    // then 。.
    private fun ensureTerminal(input: String): String {
        var t = input
        val last = t.lastOrNull()
        if (last != null) when {
            last in terminals -> Unit
            isIncomplete(t) -> t += "……"
            isQuestion(t) || isAltQuestion(t) -> t += "？"
            isExclamation(t) -> t += "！"
            else -> t += "。"
        }
        return t
    }

    // The stripped core must be empty, exactly equal to a listed hallucination, or a loop; partial
    // matches do not count.
    fun isHallucination(text: String): Boolean {
        val core = Rules.STRIP.matcher(text).replaceAll("")
        if (core.isEmpty()) return true
        if (core in rules.hallucinations) return true
        return looksLikeLoop(core)
    }

    // Repeatedly removes known trailing hallucinations, ignoring trailing punctuation.
    private fun stripTrailingHallucination(input: String): String {
        var s = input
        var stripped = false
        while (true) {
            val core = s.trimEnd { it in tailPunctuation }
            val hit = rules.trailingHallucinations.firstOrNull { core.endsWith(it) } ?: break
            s = core.dropLast(hit.length)
            stripped = true
        }
        if (stripped) s = s.trimEnd { it in tailPunctuation }
        return s.trim()
    }

    // True when a unit of 1..8 chars repeats at least 4 times in a row and covers over half the text.
    private fun looksLikeLoop(core: String): Boolean {
        val n = core.length
        if (n < 8) return false
        for (unit in 1..8) {
            if (n < unit * 4) break
            val worst = n - unit * 4
            for (start in 0..worst) {
                var reps = 1
                var next = start + unit
                while (next + unit <= n && core.regionMatches(next, core, start, unit)) {
                    reps++
                    next += unit
                }
                // Runs are counted only forward from start. Example: "哈哈哈哈哈哈哈哈好" has n=9; with
                // unit 1 at start 0 there are 8 repeats, and 8/9 > 0.5, so this is true.
                if (reps >= 4 && (reps * unit).toDouble() / n > 0.5) return true
            }
        }
        return false
    }

    // Replaces each match with the body's result, keeping the match when the body returns null.
    private inline fun replace(p: Pattern, input: String, body: (Group) -> String?): String {
        val m: Matcher = p.matcher(input)
        val sb = StringBuffer()
        while (m.find()) {
            // The bounds check lets callers ask for groups a pattern lacks and get null instead of
            // an exception.
            val g: Group = { i -> if (i <= m.groupCount()) m.group(i) else null }
            val r = body(g)
            // quoteReplacement makes $ and \ in the result literal rather than group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(r ?: m.group(0)))
        }
        m.appendTail(sb)
        return sb.toString()
    }

    companion object {
        /**
         * Length limit in characters for isExclamation.
         */
        private const val exclaimMax = 12
        private const val tailPunctuation = "。！？，、；：…~～ \t\n"
        /**
         * Any of these as the last character leaves the text without an added mark, including
         * comma, 、 and hyphen.
         */
        private const val terminals = "。！？…；、，」』）】》”’~-—:：\n.!?"

        /**
         * Strips existing 《》 before wrapping, so "约翰福音" and "《约翰福音》" give the same result.
         */
        private fun book(n: String): String = "《${n.trim('《', '》')}》"

        /**
         * Digits set a pending value, and each unit adds pending×unit, with a bare unit counting
         * as one. "三十六" gives 30 then +6 = 36, "十五" gives 15, and "一百零八" gives 100 + 8 = 108. Any
         * other character yields null.
         */
        fun cn2num(s: String?): Int? {
            if (s.isNullOrEmpty()) return null
            // toIntOrNull returns null when the digits overflow Int.
            if (s.all { it in '0'..'9' }) return s.toIntOrNull()

            var total = 0
            var current = 0
            for (ch in s) {
                val d = cnDigits[ch]
                val unit = cnUnits[ch]
                when {
                    d != null -> current = d
                    unit != null -> {
                        if (current == 0) current = 1
                        total += current * unit
                        current = 0
                    }
                    else -> return null
                }
            }
            return total + current
        }

        private val cnDigits: Map<Char, Int> = mapOf(
            '零' to 0, '〇' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3,
            '四' to 4, '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9,
        )
        private val cnUnits: Map<Char, Int> = mapOf('十' to 10, '百' to 100)

        /**
         * Characters that form a compound with a following 他 in which it is not a pronoun, as in
         * 其他.
         */
        private val otherPronouns = charArrayOf('其', '吉', '维', '利', '排', '无')
        private val nonHumanFollow = charArrayOf(
            '们', '人', '日', '乡', '山', '方', '处', '律', '者', '国')
        private val coordinators = charArrayOf('和', '跟', '与', '及', '、')

        private val punctFull: Map<String, String> = mapOf(
            "," to "，", ";" to "；", ":" to "：", "?" to "？", "!" to "！", "." to "。")
        private val punctAfterCjk = Pattern.compile("(?<=[一-鿿])\\s?([,;:?!.])")
        private val punctBeforeCjk = Pattern.compile("([,;:?!.])(?=[一-鿿])")

        private val qTail = Pattern.compile("(吗|嗎)[，,]?$")
        private val qReduplicated = Pattern.compile(
            "能不能|会不会|是不是|有没有|要不要|可不可以|可以不可以|行不行|好不好|对不对|" +
                "该不该|敢不敢|想不想|愿不愿意|方便不方便|需不需要|用不用|去不去|来不来|" +
                "难不难|难道|是否")
        private val sentence = Pattern.compile("[^。！？\\n]*。")
        private val midQuestionParticle = Pattern.compile("(?<!干)([吗嗎])(?=[^。！？，、；：\\s])")

        private val digitThenCjk = Pattern.compile("(?<=[0-9A-Za-z])(?=[一-鿿])")
        private val cjkThenDigit = Pattern.compile("(?<=[一-鿿])(?=[0-9A-Za-z])")
        private val multiSpace = Pattern.compile("[ \\t]{2,}")
        private val spaceBetweenCjk = Pattern.compile("(?<=[一-鿿]) (?=[一-鿿，。！？；：、」』）])")
        private val spaceAfterFullwidth = Pattern.compile("(?<=[，。！？；：、])\\s+(?=[一-鿿])")

        /**
         * Same span as the 一-鿿 classes in the patterns above.
         */
        private val chineseRange = '\u4e00'..'\u9fff'
    }
}
