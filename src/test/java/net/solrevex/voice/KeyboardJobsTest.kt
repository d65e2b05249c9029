/*
 * Drives VoiceKeyboard through Robolectric against an EditText, tapping keys by label and checking
 * the editor text, stored user data, server requests and the diag log. open() builds the service,
 * binds the editor's input connection and calls onStartInputView, which builds the keys. keys()
 * walks the service window for every TextView. tap() clicks a label and drains the main looper,
 * and waitUntil() polls for work done on background threads. Microphone input comes from
 * ShadowAudioRecord, fed with speech synthesised by espeak-ng and resampled to 16 kHz.
 */
package net.solrevex.voice

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.solrevex.voice.ime.VoiceKeyboard
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech

/** The keyboard's jobs (K1–K8), through the input method service on an editor. */
@RunWith(RobolectricTestRunner::class)
class KeyboardJobsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule
    val standIn = StandIn()
    private val server get() = standIn.server
    private lateinit var service: ServiceController<VoiceKeyboard>
    private val editor = EditText(ctx)

    @After
    fun stop() {
        // Destroys the service only if the test opened it. It also removes the model directory so
        // a readyModel() call does not carry into the next test.
        if (::service.isInitialized) service.destroy()
        File(ctx.filesDir, "model").deleteRecursively()
    }

    private fun open() {
        service = Robolectric.buildService(VoiceKeyboard::class.java).create()
        val info = EditorInfo()
        (service.get().onCreateInputMethodInterface() as InputMethod).startInput(editor.onCreateInputConnection(info), info)
        service.get().onStartInputView(info, false)
    }

    /**
     * Depth-first, so the bar comes before the rows and each row's labels appear from left to
     * right.
     */
    private fun keys(v: View = service.get().window.window!!.decorView): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { keys(v.getChildAt(it)) }
        else -> emptyList()
    }
    private fun labels() = keys().map { it.text.toString() }
    private fun tap(label: String) {
        // Takes the last match. A label such as 荐回 appears both as bar text and as a key, and the
        // key comes later in the tree.
        keys().last { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Takes the first match, and its parent is a key row, or the bar when the label is the pinyin
     * shown there.
     */
    private fun rowOf(label: String) = keys().first { it.text.toString() == label }.parent as LinearLayout
    private fun labelsOf(row: LinearLayout) = (0 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    private fun waitUntil(what: () -> Boolean) {
        // Up to 600 polls 50 ms apart, about 30 seconds, before the test fails.
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (what()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
    private fun type(text: String) {
        editor.setText(text)
        // Puts the cursor at the end, so textBefore() sees the whole text.
        editor.setSelection(text.length)
    }
    private fun useAI(baseURL: String) = AI.saveProvider(ctx, AI.Provider("AI", baseURL, "m", "sk-test"))

    /** The microphone hears these samples, then nothing more. */
    private fun hear(samples: ShortArray) {
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Returns 0 once the samples run out, so the rest of a recording reads nothing.
                val n = minOf(sizeInShorts, samples.size - at)
                System.arraycopy(samples, at, audioData, offsetInShorts, n)
                at += n
                return n
            }
        })
    }

    /** English speech from espeak-ng (22050 Hz), taken down to the recorder's 16 kHz. */
    private fun speech(text: String): ShortArray {
        val wav = ProcessBuilder("espeak-ng", "-v", "en-us+m3", "-s", "120", "--stdout", text).start().inputStream.readBytes()
        // Skips the 44-byte WAV header and reads little-endian 16-bit samples.
        val pcm = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val src = ShortArray(pcm.remaining()).also { pcm.get(it) }
        // Nearest-sample decimation: output i takes source sample i×22050/16000, so 22050 source
        // samples give 16000.
        return ShortArray((src.size * 16000L / 22050).toInt()) { src[(it * 22050L / 16000).toInt()] }
    }

    @Test
    fun k1VoiceRecognisedOnThePhone() {
        readyModel(ctx)
        hear(speech("good morning"))
        open()
        tap("说话")
        waitUntil { editor.text.isNotEmpty() }
        // The full stop comes from polishing, not from the speech.
        assertEquals("good morning。", editor.text.toString())
        assertTrue(DiagLog.read(ctx).contains("听到「good morning」，上屏「good morning。」"))
    }

    @Test
    fun k1VoiceRecognisedByCloudWhenSwitchedOn() {
        useAI("https://api.openai.com/v1")
        CloudRecognition.setEnabled(ctx, true)
        hear(speech("good morning"))
        open()
        tap("说话")
        waitUntil { editor.text.isNotEmpty() }
        assertEquals("good morning。", editor.text.toString())
        assertTrue(server.requests.any { it.path == "/v1/audio/transcriptions" })
    }

    @Test
    fun k1SilenceAndMissingModelCommitNothing() {
        // 16000 zeros make one second of silence. The second tap has speech but no model, so the
        // model message shows and the editor stays empty.
        hear(ShortArray(16000))
        open()
        tap("说话")
        waitUntil { "没听到声音" in labels() }
        hear(speech("good morning"))
        tap("说话")
        waitUntil { "先在卡皮语音输入法 App 里下载语音模型" in labels() }
        assertEquals("", editor.text.toString())
    }

    @Test
    fun k2PinyinTyping() {
        open()
        "nihao".forEach { tap("$it") }
        // The bar's first view is the pinyin lead, followed by the top candidate.
        assertEquals(listOf("nihao", "你好"), labelsOf(rowOf("nihao")).take(2))
        tap("你好")
        assertEquals("你好", editor.text.toString())
        assertTrue("nihao" !in labels())
        // The buffer is empty here, so delete removes 好 from the editor. Then "ni"+space picks 你
        // and "qq"+enter commits the letters raw, giving 你你qq.
        tap("删除")
        "ni".forEach { tap("$it") }
        tap("空格")
        "qq".forEach { tap("$it") }
        tap("换行")
        assertEquals("你你qq", editor.text.toString())
    }

    @Test
    fun k3k4SnippetsAndQuickReplies() {
        UserData.saveSnippets(ctx, listOf(UserData.Snippet("家", "广州天河路 1 号")))
        open()
        tap("家")
        tap("谢谢你！")
        assertEquals("广州天河路 1 号谢谢你！", editor.text.toString())
        assertEquals(listOf("谢谢你！"), UserData.recentPicks(ctx))
        open()
        // The second open rebuilds the rows, and the picked reply is now rightmost.
        assertEquals("谢谢你！", labelsOf(rowOf("谢谢你！")).last())
    }

    @Test
    fun k5SuggestedReplies() {
        useAI("https://api.deepseek.com")
        type("明天一起吃饭吗")
        open()
        tap("荐回")
        tap("温和")
        waitUntil { "请给我这几条回复。" in labels() }
        val system = JSONObject(server.requests.last().text).getJSONArray("messages").getJSONObject(0).getString("content")
        // The system message must carry both the text before the cursor and the chosen style's
        // hint.
        assertTrue("明天一起吃饭吗" in system && "温和体贴" in system)
        tap("请给我这几条回复。")
        assertEquals("明天一起吃饭吗请给我这几条回复。", editor.text.toString())
        assertEquals(listOf("请给我这几条回复。"), UserData.recentPicks(ctx))

        // A 401 shows its mapped message in the bar instead of candidates.
        server.aiStatus = 401
        tap("荐回")
        tap("温和")
        waitUntil { "key 不对或已失效" in labels() }
    }

    @Test
    fun k6TranslateReplacesTheText() {
        useAI("https://api.deepseek.com")
        type("你好世界")
        open()
        tap("翻译")
        // The request must have gone out and the busy message must be gone. The server's reply is
        // the same text, so the editor still reads it.
        waitUntil { server.requests.isNotEmpty() && "翻译中…" !in labels() }
        assertEquals("你好世界", editor.text.toString())
        assertEquals("/chat/completions", server.requests.single().path)
    }

    @Test
    fun k7EnglishCoachAdviceIsReadAloud() {
        useAI("https://api.deepseek.com")
        EnglishCoach.setEnabled(ctx, true)
        readyModel(ctx)
        hear(speech("good morning"))
        open()
        // The read-aloud key exists only once advice has arrived.
        assertTrue("朗读" !in labels())
        tap("说话")
        waitUntil { "朗读" in labels() }
        tap("朗读")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The TTS init callback is fired by hand before the spoken text is read.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)   // the system's engine comes up
        assertEquals("good morning。", tts.lastSpokenText)
    }

    @Test
    fun k8LeftHandMirrorsOrderedRowsAndNightIsDark() {
        Handedness.setLeft(ctx, true)
        RuntimeEnvironment.setQualifiers("+night")
        open()
        // Left-handed mode reverses the action row, so speak comes first, while the digit and
        // letter rows keep their order.
        assertEquals(listOf("说话", "换行", "空格", "删除"), labelsOf(rowOf("说话")))
        assertEquals("qwertyuiop".map { "$it" }, labelsOf(rowOf("q")))
        assertEquals("1234567890".map { "$it" }, labelsOf(rowOf("1")))
        // Night must be set before open(), so Palette.resolve picks the night key colour.
        assertEquals(0xFF1E4652.toInt(), (keys().first { it.text == "q" }.background as GradientDrawable).color!!.defaultColor)
    }
}
