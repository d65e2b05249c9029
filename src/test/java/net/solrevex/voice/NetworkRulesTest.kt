/*
 * Checks the network-facing helpers against the StandIn server. It covers AI candidate parsing and
 * error mapping, where personal context goes, lexicon cache upgrades, fetch outcomes, resumable
 * model download, cloud recognition fallback, the update manifest and English coach feedback.
 * Tests set a provider with useAI and shape replies with serve, aiStatus or ranges, then inspect
 * server.requests and the diag log.
 */
package net.solrevex.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.solrevex.voice.text.Lexicon
import net.solrevex.voice.text.Rules
import net.solrevex.voice.text.ScriptureText
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs that talk to the servers, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule
    val standIn = StandIn()
    private val server get() = standIn.server

    private fun serve(path: String, body: String) = standIn.serve(path, body)
    private fun useAI(baseURL: String = "https://api.deepseek.com", model: String = "m") =
        AI.saveProvider(ctx, AI.Provider("AI", baseURL, model, "sk-test"))
    /**
     * Returns the why text of the AI.Failure that the call must throw.
     */
    private fun failure(call: () -> Unit) = assertThrows(AI.Failure::class.java) { call() }.why
    private fun chat() = JSONObject(server.requests.last().text).getJSONArray("messages")

    @Test
    fun parseCandidatesStripsBulletsAndWrapsInOrder() = assertEquals(
        listOf("好的", "好啊", "「行啊」", "没问题"),
        AI.parseCandidates("1. 「好的」\n- 「“好啊”」\n• “「行啊」”\n\n3) a\n* 没问题"),
    )

    @Test
    fun chatMapsEveryFailure() {
        // With no provider saved, chat fails with the setup message. A blank model makes
        // provider() null, while providerOf() still returns the stored entry.
        assertEquals("还没填 AI key——在 App 的「AI 功能」里填", failure { AI.chat(ctx, "指令", "原文") })
        useAI(model = " ")
        assertNull(AI.provider(ctx))
        assertNotNull(AI.providerOf(ctx))
        useAI()
        assertEquals("词表里还没有提示词，先在 App 里「检查更新」", failure { AI.chat(ctx, " ", "原文") })
        // A blank instruction fails. Otherwise the server answers with the user text, and the
        // request carries the key as a Bearer header.
        assertEquals("原文", AI.chat(ctx, "指令", "原文"))
        assertEquals("Bearer sk-test", server.requests.last().headers["authorization"])
        assertEquals("接口没有返回内容", failure { AI.chat(ctx, "指令", "   ") })
        // Blank content and each error status map to their own message. A body with no choices
        // throws JSONException rather than AI.Failure.
        for ((status, why) in listOf(401 to "key 不对或已失效", 402 to "厂商那边余额不足", 429 to "太频繁了，等一下再试", 500 to "接口返回 500")) {
            server.aiStatus = status
            assertEquals(why, failure { AI.chat(ctx, "指令", "原文") })
        }
        server.aiStatus = 200
        serve("chat/completions", """{"id":"x"}""")
        assertThrows(JSONException::class.java) { AI.chat(ctx, "指令", "原文") }
    }

    @Test
    fun refinePutsPersonalContextInTheSystemMessageOnly() {
        useAI()
        PersonalContext.save(ctx, "我叫可乐")
        // Personal context goes only into the system message; the user message is the raw text.
        assertEquals("今天去教会", AI.refine(ctx, ScriptureText(Rules(Lexicon.load(ctx))), "今天去教会"))
        assertTrue("<关于用户>\n我叫可乐\n</关于用户>" in chat().getJSONObject(0).getString("content"))
        assertEquals("今天去教会", chat().getJSONObject(1).getString("content"))
    }

    @Test
    fun lexiconSyncDropsCacheOnUpgradeOnly() {
        val prefs = ctx.getSharedPreferences("lexicon-sync", Context.MODE_PRIVATE)
        val cache = File(ctx.filesDir, "ota-lexicon.json").apply { writeText("{}") }
        // With no builtFor stored, the cache stays. An older builtFor deletes the cache, clears
        // v-lexicon and writes the current value.
        LexiconSync.dropCacheIfUpgraded(ctx)
        assertTrue(cache.exists())
        prefs.edit().putString("builtFor", "0.9").putString("v-lexicon", "3").commit()
        LexiconSync.dropCacheIfUpgraded(ctx)
        assertFalse(cache.exists())
        assertNull(prefs.getString("v-lexicon", null))
        assertEquals("1.0", prefs.getString("builtFor", null))
        cache.writeText("")
        // An empty cache file falls back to the bundled asset.
        assertEquals(ctx.assets.open("lexicon.json").bufferedReader().readText(), LexiconSync.cachedOrAsset(ctx, "lexicon"))
    }

    @Test
    fun fetchAllFoldsOutcomes() {
        // With nothing served the outcome is Failed, naming the pinyin 404. Serving only phonetics
        // turns the outcome into Updated, listing phonetics.
        assertEquals(LexiconSync.Outcome.Failed("pinyin 服务端 404"), LexiconSync.fetchAll(ctx))
        serve("api/phonetics.json", """{"groups":[],"commonWords":[]}""")
        assertEquals(LexiconSync.Outcome.Updated(listOf("phonetics")), LexiconSync.fetchAll(ctx))
    }

    private val mirror get() = standIn.file("csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx")
    private val part get() = File(ctx.filesDir, "model/model.int8.onnx.part")

    /** The part file's length each time a mirror's transfer ends. */
    private fun download(): Pair<ModelStore.Outcome, List<Long>> {
        val seen = mutableListOf<Long>()
        // Records the part file's length each time a mirror's transfer ends.
        val out = ModelStore.download(ctx) { _, _ -> seen += part.length() }
        return out to seen
    }

    @Test
    fun modelDownloadResumesOrRestartsAndDropsAWrongSize() {
        mirror.parentFile!!.mkdirs()
        mirror.writeBytes(ByteArray(1000) { 1 })
        File(ctx.filesDir, "model").mkdirs()
        part.writeBytes(ByteArray(300))
        val (out, seen) = download()
        // The 300-byte part is resumed with a Range header. The 1000-byte result does not match
        // the expected size, so the outcome is Failed and the part is deleted.
        assertEquals(ModelStore.Outcome.Failed("大小对不上（1000 ≠ 239233841）"), out)
        assertEquals(listOf(1000L, 1000L), seen)
        assertEquals("bytes=300-", server.requests.first().headers["range"])
        assertFalse(part.exists())

        // With ranges off the server sends the whole file, so the part ends at 1000 bytes, not
        // 1300.
        server.ranges = false
        part.writeBytes(ByteArray(300))
        assertEquals(1000L, download().second.first())
    }

    @Test
    fun readyModelSkipsTheNetwork() {
        readyModel(ctx)
        // A ready model finishes as Done without any request.
        assertEquals(ModelStore.Outcome.Done, ModelStore.download(ctx) { _, _ -> })
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun cloudRecognitionFallsBackToNull() {
        // One second of silence. Recognition that is off, or a provider not taken for
        // transcription, returns null without sending anything.
        val silence = FloatArray(16000)
        useAI("https://api.openai.com/v1")
        assertNull(CloudRecognition.transcribe(ctx, silence))
        CloudRecognition.setEnabled(ctx, true)
        useAI()
        assertNull(CloudRecognition.transcribe(ctx, silence))
        assertTrue(server.requests.isEmpty())

        useAI("https://api.openai.com/v1")
        PersonalContext.save(ctx, "我叫可乐")
        // The prompt sent joins the text before the cursor, the personal context and the fixed
        // instruction. An empty result or a 500 both return null and are logged.
        assertNull(CloudRecognition.transcribe(ctx, silence, "你好。"))
        assertTrue("你好。我叫可乐。以下是普通话内容，简体字，用全角标点。" in server.requests.last().text)
        server.aiStatus = 500
        assertNull(CloudRecognition.transcribe(ctx, silence))
        val log = DiagLog.read(ctx)
        assertTrue("增强识别：返回里没有文字，退回本机" in log && "增强识别：接口返回 500，退回本机" in log)
    }

    @Test
    fun updateCheckIgnoresBadManifests() {
        serve("dl/latest.json", "not json")
        assertNull(AppUpdate.check(ctx))
        serve("dl/latest.json", """{"android":{"build":3}}""")
        // Missing manifest fields take defaults: empty notes and a fixed URL.
        assertEquals(AppUpdate.Release(3, "", "https://updates.example/"), AppUpdate.check(ctx))
    }

    @Test
    fun englishCoachFeedback() {
        useAI()
        // Disabled, or the short text "hi", gives null without a request. The echoed "good
        // morning" comes back as advice. A 500, or a reply of just " ok ", gives null and is
        // logged.
        assertNull(EnglishCoach.feedback(ctx, "good morning"))
        EnglishCoach.setEnabled(ctx, true)
        assertNull(EnglishCoach.feedback(ctx, "hi"))
        assertTrue(server.requests.isEmpty())
        assertEquals("good morning", EnglishCoach.feedback(ctx, "good morning"))
        server.aiStatus = 500
        assertNull(EnglishCoach.feedback(ctx, "good morning"))
        server.aiStatus = 200
        serve("chat/completions", """{"choices":[{"message":{"content":" ok "}}]}""")
        assertNull(EnglishCoach.feedback(ctx, "good morning"))
        val log = DiagLog.read(ctx)
        assertTrue("英文练习：问不到（接口返回 500）" in log && "英文练习：这句没什么要改的" in log)
    }
}
