/*
 * Tests PinyinEngine and PhoneticExpander on small data of the test's own. table() writes
 * ota-pinyin.json into filesDir, where PinyinEngine reads it, and each test writes it first, since
 * the engine keeps a cached copy. PhoneticExpander is built through its non-public constructor
 * from fixed groups of characters that sound alike plus a list of common words it has to keep
 * whole.
 */
package net.solrevex.voice.text

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PinyinEngine on a pinyin table of the test's own; PhoneticExpander on its own groups and words. */
@RunWith(RobolectricTestRunner::class)
class PinyinAndPhoneticsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * The default weights favour xian (40) over xi and an (5 each), so xian stays one syllable.
     */
    private fun table(chars: String, weights: String = """"xi":5,"an":5,"xian":40,"zhong":50,"zhe":30,"zhang":10""") =
        File(ctx.filesDir, "ota-pinyin.json").apply {
            writeText("""{"syllables":["xi","xian","an","ni","hao","zhong","zhang","zhe","guo"],
                "chars":{$chars},
                "words":{"nihao":["你好"],"nihaozhongguo":["你好中国"]},
                "syllableWeight":{$weights}}""")
            // Moves the timestamp by an amount that varies per call, so two writes in a row seldom
            // share one, and the reload test sees its rewrite as a change.
            setLastModified(System.currentTimeMillis() + System.nanoTime() % 100_000)
        }

    private val chars = """"xi":"西喜","xian":"先现","an":"安","ni":"你泥","hao":"好号","zhong":"中","zhang":"张","zhe":"这","guo":"国""""

    /**
     * Pairs each candidate's text with how many input letters it consumes.
     */
    private fun texts(input: String, recent: List<String> = emptyList(), limit: Int = 24) =
        PinyinEngine.candidates(ctx, input, recent, limit).map { it.text to it.consumed }

    @Test
    fun segmentsRunOnInputByWeight() {
        table(chars)
        // Case and spaces are ignored when splitting into syllables.
        assertEquals(listOf("ni", "hao", "zhong", "guo"), PinyinEngine.segment(ctx, "NiHao zhongguo"))
        assertEquals(listOf("xian"), PinyinEngine.segment(ctx, "xian"))
        table(chars, """"xi":500,"an":500,"xian":1""")
        // With xi and an at 500 each against xian at 1, the split into two wins.
        assertEquals(listOf("xi", "an"), PinyinEngine.segment(ctx, "xian"))
    }

    @Test
    fun candidatesOrderRecentHitsAndLimit() {
        table(chars)
        // The words come first, longest first: "nihaozhongguo" consumes all 13 letters, "nihao" 5,
        // then the single characters 2.
        assertEquals(listOf("你好中国" to 13, "你好" to 5, "你" to 2, "泥" to 2), texts("nihaozhongguo"))
        // The prefix zh matches zhong (50), zhe (30) and zhang (10), in weight order.
        assertEquals(listOf("中" to 2, "这" to 2, "张" to 2), texts("zh"))
        // A recent character moves ahead of its homophones.
        assertEquals(listOf("泥", "你"), texts("ni", recent = listOf("泥")).map { it.first })
        assertEquals(listOf("你"), texts("ni", limit = 1).map { it.first })
        // Input with no syllable gives no candidates.
        assertEquals(emptyList<Pair<String, Int>>(), texts("vvv"))
    }

    @Test
    fun homophonesAndReadings() {
        table(chars)
        // Homophones are the characters listed under the same syllable, hao here.
        assertEquals(listOf("好", "号"), PinyinEngine.homophonePrefill(ctx, "好").map { it.text })
        assertEquals(0, PinyinEngine.homophonePrefill(ctx, "你好").size + PinyinEngine.homophonePrefill(ctx, "A").size)
        assertEquals("nihao", PinyinEngine.syllablesOf(ctx, "你好"))
        // 们 is not in the table, so the word has no reading.
        assertNull(PinyinEngine.syllablesOf(ctx, "你们"))
        assertNull(PinyinEngine.syllablesOf(ctx, ""))
    }

    @Test
    fun reloadsWhenTheCachedTableChanges() {
        table(chars)
        assertEquals("你", texts("ni").first().first)
        table(chars.replace("你泥", "尼"))
        assertEquals("尼", texts("ni").first().first)
    }

    /**
     * Reflection reaches the constructor, taking the sound-alike groups and then the protected
     * words.
     */
    private fun expander(words: List<String>) = PhoneticExpander::class.java
        .getDeclaredConstructor(List::class.java, List::class.java)
        .apply { isAccessible = true }
        .newInstance(listOf("李里理力", "明名鸣", "哲这者", "是时事市世", "实石十食拾", "上尚伤商赏"), words)

    @Test
    fun expandsWordsAndClosesPositionsPastThreeProtectedWords() {
        val none = expander(listOf("明天见"))
        assertEquals("只有 2 个字，太短——同音的词太多，认不准", none.expand("小明").reason)
        assertEquals("只处理纯汉字的词", none.expand("李A哲").reason)
        val open = none.expand("李明哲")
        // Each character becomes its whole group in sorted order; 明天见 does not collide, so all 3
        // stay open.
        assertEquals("[力李理里][名明鸣][哲者这]", open.pattern)
        assertEquals("放开 3/3 字，没撞上常用词", open.reason)

        // Position 1 meets three protected words (事实上, 时实上, 市实上) and closes; position 2 meets two,
        // stays open, and the negative lookahead excludes them, so 2 open.
        val some = expander(listOf("事实上", "时实上", "市实上", "是石上", "是十上")).expand("是实上")
        assertEquals("(?!是石上|是十上)\\Q是\\E[十实拾石食][上伤商尚赏]", some.pattern)
        assertEquals(2, some.openedCount)

        // Every position meets four protected words, so all close and no pattern is given.
        val crowded = listOf("时实上", "事实上", "市实上", "世实上", "是石上", "是十上", "是食上", "是拾上",
            "是实尚", "是实伤", "是实商", "是实赏")
        val closed = expander(crowded).expand("是实上")
        assertNull(closed.pattern)
        assertEquals("读音太普通，一个字都放不开——展开出不了价值", closed.reason)
    }
}
