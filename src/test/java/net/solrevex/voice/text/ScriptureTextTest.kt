/*
 * Tests ScriptureText's polishing and AI prompts on a small lexicon that the test writes as
 * ota-lexicon.json, the file Lexicon.load reads. LEXICON holds every entry the cases depend on,
 * and text builds ScriptureText from it only on first use, when the file is written. polishes
 * compares each input's polished output with its expected text. The last test loads other lexicons
 * to check defaults and a broken rule.
 */
package net.solrevex.voice.text

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ScriptureText's rules on a small lexicon of the test's own (served as the word-list cache). */
@RunWith(RobolectricTestRunner::class)
class ScriptureTextTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The file must be written before load reads it; each call replaces the previous lexicon.
     */
    private fun lexicon(json: String): Lexicon {
        File(ctx.filesDir, "ota-lexicon.json").writeText(json)
        return Lexicon.load(ctx)
    }

    private val text by lazy { ScriptureText(Rules(lexicon(LEXICON))) }

    /**
     * The input is the failure message, so a failing case names itself.
     */
    private fun polishes(vararg cases: Pair<String, String>) =
        cases.forEach { (input, out) -> assertEquals(input, out, text.polish(input)) }

    @Test
    fun dropsPromptEchoHallucinationsAndFillers() {
        // The space is ignored, and eight 谢 in a row count as a hallucination where four do not.
        assertTrue(text.isHallucination("谢谢 观看！") && text.isHallucination("谢谢谢谢谢谢谢谢大家"))
        assertFalse(text.isHallucination("谢谢谢谢大家"))
        polishes(
            "以下是普通话内容，简体字，用全角标点。今天很好" to "今天很好。",
            "以下是普通话内容，简体字，今天很好" to "今天很好。",
            "谢谢观看！" to "",
            "我们明天见谢谢观看。请订阅" to "我们明天见。",
            "呃，我想去" to "我想去。",
        )
    }

    /**
     * Regex first, then plain, longest first: 三张 becomes 三章 and then 第三章; 圣灵充满 matches the longer
     * plain key and becomes 被圣神充满, not 圣神充满.
     */
    @Test
    fun regexCorrectionsRunBeforePlainOnesLongestFirst() = polishes(
        "三张" to "第三章。",
        "圣灵充满" to "被圣神充满。",
        "圣灵" to "圣神。",
        "哈里路亚" to "哈利路亚。",
    )

    @Test
    fun expandsBibleReferences() {
        polishes(
            "诗篇二十三篇一节" to "《诗篇》23:1。",
            "诗篇二十三篇" to "《诗篇》23 篇。",
            "约翰福音三章十六到十八节" to "《约翰福音》3:16-18。",
            "罗马书第八章二十八节" to "《罗马书》8:28。",
            "罗马书八章" to "《罗马书》8 章。",
        )
        // 两百 gives 200; an eleven-digit number, a stray letter and empty input give null.
        assertEquals(listOf(15, 105, 123, 200, null, null, null),
            listOf("十五", "一百零五", "123", "两百", "99999999999", "十x", "").map { ScriptureText.cn2num(it) })
    }

    @Test
    fun pronounFollowsTheNearestPerson() = polishes(
        "妈妈说他明天来" to "妈妈说她明天来。",
        "妈妈和他们" to "妈妈和他们。",
        "爸爸和妈妈说他来" to "爸爸和妈妈说他来。",
        "妈妈今天早上去了很远很远的地方他" to "妈妈今天早上去了很远很远的地方他。",
    )

    @Test
    fun punctuationQuestionsAndSentenceEnds() = polishes(
        "你好,世界" to "你好，世界。",
        "你去吗" to "你去吗？",
        "你去吗我不去" to "你去吗？我不去。",
        "他是谁" to "他是谁？",
        "我不记得他是谁" to "我不记得他是谁。",
        "你去吗？还是我去" to "你去吗？还是我去？",
        "太好了" to "太好了！",
        "我想说然后" to "我想说然后……",
        "我有3个苹果" to "我有 3 个苹果。",
        "今天 天气" to "今天天气。",
        "好。 今天" to "好。今天。",
    )

    @Test
    fun aiInstructionsAndRelevantTerms() {
        // Terms are the Latin keywords plus lexicon words heard in the text, followed by the prior
        // context.
        assertEquals("校对。词：AI、哈利路亚。前文：上一句", text.aiInstructions("我说哈利路亚", "上一句"))
        assertEquals(listOf("AI"), text.relevantTerms("今天"))
        // A lexicon without AI templates yields an empty instruction.
        assertEquals("", ScriptureText(Rules(lexicon("""{"latinKeywords":[{"word":"AI"}]}"""))).aiInstructions("哈", "前文"))
    }

    @Test
    fun lexiconDefaultsAndBrokenRules() {
        val empty = lexicon("{}")
        assertEquals(12, empty.pronounWindow)
        assertTrue(empty.corrections.isEmpty() && empty.books.isEmpty() && empty.replyPrompt.isEmpty())
        // A window of 0 falls back to 12.
        assertEquals(12, lexicon("""{"pronounWindow":0}""").pronounWindow)
        assertEquals(5, lexicon("""{"pronounWindow":5}""").pronounWindow)
        // A regex correction without a template fails the whole load.
        assertThrows(JSONException::class.java) { lexicon("""{"regexCorrections":[{"pattern":"a"}]}""") }
    }

    companion object {
        const val LEXICON = """{
          "promptLexicon": "以下是普通话内容，简体字，用全角标点。",
          "corrections": {"圣灵": "圣神", "圣灵充满": "被圣神充满", "三章": "第三章"},
          "regexCorrections": [{"pattern": "三张", "template": "三章"}, {"pattern": "哈[里理]路亚", "template": "哈利路亚"},
            {"pattern": "(约)汉", "template": "${'$'}1翰"}],
          "books": ["约翰福音", "罗马书", "诗篇"],
          "fillers": ["呃，", "呃"],
          "hallucinations": ["谢谢观看"],
          "trailingHallucinations": ["谢谢观看", "请订阅"],
          "questionWords": ["什么", "谁"],
          "questionEmbedExtra": ["记得"],
          "exclamations": ["太好了"],
          "incompleteTails": ["然后"],
          "femaleWords": ["妈妈"], "maleWords": ["爸爸"], "neutralPersonWords": ["朋友"],
          "aiPrompt": "校对。", "aiTermsTemplate": "词：{terms}。", "aiContextTemplate": "前文：{context}",
          "latinKeywords": [{"word": "AI"}]
        }"""
    }
}
