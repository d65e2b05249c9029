/*
 * Compiles a Lexicon once, at construction, into the regex patterns and length-sorted word lists
 * that the text rules read. Properties initialise in declaration order, and the init block assigns
 * the three chapter patterns between the marker lists and the psalm patterns.
 */
package net.solrevex.voice.text

import java.util.regex.Pattern

/**
 * 编译后的规则集。
 */
class Rules(val lexicon: Lexicon) {
    /**
     * Longest key first, then alphabetical, so code walking this list in order meets a longer key
     * before any shorter one.
     */
    val sortedCorrections = lexicon.corrections.entries
        .sortedWith(compareByDescending<Map.Entry<String, String>> { it.key.length }.thenBy { it.key })
        .map { it.key to it.value }
    val regexCorrections = lexicon.regexCorrections.map { Pattern.compile(it.pattern) to it.template }
    /**
     * All three word lists merge into one tagged list sorted the same way, and a word that appears
     * in two lists keeps both entries.
     */
    val genderMarkers: List<Pair<CharArray, Char>> =
        (lexicon.femaleWords.map { it to 'f' } + lexicon.maleWords.map { it to 'm' } +
            lexicon.neutralPersonWords.map { it to 'n' })
            .sortedWith(compareByDescending<Pair<String, Char>> { it.first.length }.thenBy { it.first })
            .map { it.first.toCharArray() to it.second }
    val chapterVerseRange: Pattern
    val chapterVerse: Pattern
    val chapterOnly: Pattern

    init {
        // 书名按长度降序排列，使较长的书名优先匹配
        val books = lexicon.books.sortedByDescending { it.length }.joinToString("|") { Pattern.quote(it) }
        // NUMBER is itself a capture group, so groups here are book name, chapter, first verse and
        // last verse.
        chapterVerseRange = Pattern.compile(
            "(《?(?:$books)》?)\\s*第?\\s*$NUMBER\\s*章\\s*$NUMBER\\s*[到至\\-~]\\s*$NUMBER\\s*节"
        )
        chapterVerse = Pattern.compile(
            "(《?(?:$books)》?)\\s*第?\\s*$NUMBER\\s*章\\s*$NUMBER\\s*节"
        )
        chapterOnly = Pattern.compile(
            "(《?(?:$books)》?)\\s*第?\\s*$NUMBER\\s*章"
        )
    }

    val psalmVerse = Pattern.compile("诗篇\\s*第?\\s*$NUMBER\\s*篇\\s*$NUMBER\\s*节")
    val psalmOnly = Pattern.compile("诗篇\\s*第?\\s*$NUMBER\\s*篇")
    /**
     * Entries are stored with STRIP applied, so text compared against them must be stripped the
     * same way.
     */
    val hallucinations: Set<String> =
        lexicon.hallucinations.map { STRIP.matcher(it).replaceAll("") }.toSet()
    val trailingHallucinations =
        lexicon.trailingHallucinations.sortedWith(compareByDescending<String> { it.length }.thenBy { it })
    val questionWord = Pattern.compile(escapeAll(lexicon.questionWords))
    val questionEmbed = Pattern.compile(Q_EMBEDDED_BASE + "|" + escapeAll(lexicon.questionEmbedExtra))
    val exclamations = lexicon.exclamations.sortedByDescending { it.length }
    val incompleteTails = lexicon.incompleteTails.sortedByDescending { it.length }

    companion object {
        const val CJK = "\u4e00-\u9fff"
        const val NUMBER = "([零〇一二两三四五六七八九十百]+|\\d+)"
        const val Q_EMBEDDED_BASE = "知道|清楚|确定|不管|无论|看看|问问|告诉|取决|要看|决定于"
        val STRIP: Pattern = Pattern.compile("[\\s，。！？；：、,.!?;:~～…\\-—]+")
        private fun escapeAll(list: List<String>) = list.joinToString("|") { Pattern.quote(it) }
    }
}
