/*
 * Unit checks for the on-phone helpers, each called directly with a Robolectric context: Chinese
 * normalisation, audio level, WAV encoding, English extraction, user data files and pick order,
 * diag log trimming and personal context.
 */
package net.solrevex.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs that stay on the phone. */
@RunWith(RobolectricTestRunner::class)
class LocalRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun simplifiedChineseConvertsAndFixesPunctuation() {
        assertEquals("这是测试，对吗？", SimplifiedChinese.normalise("這是測試, 對嗎?"))
        // 乾隆 is kept while 乾淨 becomes 干净, so the conversion depends on the surrounding characters.
        assertEquals("著名的乾隆，干净", SimplifiedChinese.normalise("著名的乾隆,乾淨"))
        assertEquals("hello，世界", SimplifiedChinese.normalise("hello, 世界"))
        // All-English text keeps half-width punctuation. Next to Chinese, the comma becomes
        // full-width.
        assertEquals("hello, world!", SimplifiedChinese.normalise("hello, world!"))
    }

    @Test
    fun audioLevelUsesThe95thPercentile() {
        assertTrue(AudioLevel.measure(FloatArray(0)).isSilent)
        val spike = FloatArray(100).also { it[50] = 1f }
        // A single loud sample in 100 does not lift the 95th percentile, so it still counts as
        // silent.
        assertTrue(AudioLevel.measure(spike).isSilent)
        val ramp = AudioLevel.measure(FloatArray(10) { it / 10f })
        // The samples are 0.0 to 0.9. The 95th percentile falls at position 0.95×9 = 8.55, which
        // is 0.8 + 0.55×0.1 = 0.855. The RMS is √(2.85/10) ≈ 0.5339.
        assertEquals(0.855f, ramp.p95, 1e-5f)
        assertEquals(0.5338539f, ramp.rms, 1e-5f)
        assertFalse(ramp.isSilent)
        // The percentile uses magnitude, so −0.3 measures 0.3.
        assertEquals(0.3f, AudioLevel.measure(floatArrayOf(-0.3f)).p95, 0f)
    }

    @Test
    fun wavEncoderWritesHeaderAndClampedSamples() {
        val wav = ByteBuffer.wrap(WavEncoder.encode(floatArrayOf(1f, -1f, 0.5f, 2f), 8000)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(ByteArray(4) { wav.get(it) }))
        // 36 header bytes after the RIFF size field plus 8 data bytes (4 samples × 2). The byte
        // rate is 8000 × 2 for mono 16-bit audio.
        assertEquals(36 + 8, wav.getInt(4))
        assertEquals(8000, wav.getInt(24))
        assertEquals(16000, wav.getInt(28))
        assertEquals(8, wav.getInt(40))
        // 1 becomes 32767 and −1 becomes −32767, not −32768. 0.5 truncates to 16383, and 2 clamps
        // to 32767.
        assertEquals(listOf<Short>(32767, -32767, 16383, 32767), (0 until 4).map { wav.getShort(44 + it * 2) })
    }

    @Test
    fun speakerExtractsTheEnglish() {
        assertEquals("I'd love to.", Speaker.extractEnglish("更自然：I'd love to.｜更口语"))
        assertEquals("good morning", Speaker.extractEnglish(" good morning "))
        assertNull(Speaker.extractEnglish("更自然：Hi｜打招呼"))
    }

    @Test
    fun userDataSurvivesBadFilesAndKeepsRecentPicksInOrder() {
        // A word entry that lacks heardAs and a snippets file that is not JSON both read as empty
        // lists.
        File(ctx.filesDir, "my-words.json").writeText("""[{"word":"李明哲"}]""")
        File(ctx.filesDir, "snippets.json").writeText("not json")
        assertTrue(UserData.words(ctx).isEmpty() && UserData.snippets(ctx).isEmpty())
        // With no replies file there are 6 defaults, and a saved empty list stays empty. A
        // malformed replies file throws instead of reading as empty.
        assertEquals(6, UserData.replies(ctx).size)
        UserData.saveReplies(ctx, emptyList())
        assertTrue(UserData.replies(ctx).isEmpty())
        File(ctx.filesDir, "replies.json").writeText("{")
        assertThrows(JSONException::class.java) { UserData.replies(ctx) }

        (1..41).forEach { UserData.rememberPick(ctx, "句$it") }
        UserData.rememberPick(ctx, "句30")
        val picks = UserData.recentPicks(ctx)
        assertEquals(40, picks.size)
        assertEquals(listOf("句30", "句41", "句40"), picks.take(3))
        assertEquals("句2", picks.last())
        File(ctx.filesDir, "recent-picks.json").writeText("[")
        assertTrue(UserData.recentPicks(ctx).isEmpty())
    }

    @Test
    fun diagLogKeepsTheNewest400Lines() {
        (1..405).forEach { DiagLog.write(ctx, "第 $it 行") }
        val lines = DiagLog.read(ctx).trimEnd().lines()
        assertEquals(400, lines.size)
        assertTrue(lines.first().endsWith("  第 6 行") && lines.last().endsWith("  第 405 行"))
    }

    @Test
    fun personalContextForAI() {
        // Empty until something is saved. Saving trims the text, and saving a blank clears it.
        assertEquals("", PersonalContext.forAI(ctx))
        PersonalContext.save(ctx, "  我叫可乐  ")
        assertEquals("我叫可乐", PersonalContext.aboutMe(ctx))
        assertTrue(PersonalContext.forAI(ctx).startsWith("\n\n下面是这位用户的基本情况"))
        assertTrue("<关于用户>\n我叫可乐\n</关于用户>" in PersonalContext.forAI(ctx))
        PersonalContext.save(ctx, "   ")
        assertEquals("", PersonalContext.forAI(ctx))
    }
}
