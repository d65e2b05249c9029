/*
 * Drives MainActivity's settings screen under Robolectric, one test per job, and checks three
 * things: what Compose shows, what ends up in filesDir, and what reached the local server. The
 * StandIn rule starts that server for each test and routes the app's https requests to it, so
 * tests fill its folder with serve or wordLists before launch() and the start-up fetches find
 * their files. launch() closes any earlier scenario first, so a test can relaunch to make the
 * screen re-read stored state. Every action helper first scrolls the one scrollable list to its
 * target, because items off screen are not composed. dropModel deletes the model folder after each
 * test.
 */
package net.solrevex.voice

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The settings screen's jobs (S1–S13), through MainActivity against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The rule starts no activity itself; launch() does that through ActivityScenario, and this
     * rule only finds and waits on the composed nodes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    @get:Rule
    val standIn = StandIn()
    /**
     * A getter, because the rule assigns its server only in before(), after this class's fields
     * are set.
     */
    private val server get() = standIn.server
    /**
     * Filled by launch(); the shadowOf checks on requested permissions and started activities read
     * it.
     */
    private lateinit var activity: MainActivity

    @After
    fun dropModel() {
        File(ctx.filesDir, "model").deleteRecursively()
    }

    /**
     * Null until the first launch, so the first launch() has nothing to close.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    private fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        compose.waitForIdle()
    }

    /**
     * Every scroll goes through the single node with a scroll action, which is the screen's list.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
    private fun node(text: String) = compose.onNode(hasText(text))
    private fun click(text: String) = click(hasText(text))
    private fun click(m: SemanticsMatcher) {
        compose.onNode(hasScrollAction()).performScrollToNode(m)
        compose.onNode(m).performClick()
    }
    /**
     * hasText also matches a field's current text, so this finds an empty field by its placeholder
     * and a filled one by what was typed, as s5 does with field("李明者").
     */
    private fun field(placeholder: String) = compose.onNode(hasSetTextAction() and hasText(placeholder))
    private fun type(placeholder: String, text: String) { show(placeholder); field(placeholder).performTextInput(text) }
    /**
     * A toggleable node under the same parent as its label; the label alone is not the switch.
     */
    private fun switchBeside(label: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(label)))
    /**
     * Tells apart buttons that share one text, such as the several 保存 buttons, by a sibling unique
     * to each.
     */
    private fun beside(button: String, sibling: String) = hasText(button) and hasAnySibling(hasText(sibling))

    /** The list's rows share one parent, so a row's button is the one level with its text. */
    private fun clickLevel(button: String, with: String) {
        // Scrolls first so the row is composed and has bounds to compare.
        show(with)
        val row = compose.onNode(hasText(with)).fetchSemanticsNode().boundsInRoot
        val buttons = compose.onAllNodes(hasText(button))
        // Picks the first button whose vertical span overlaps the row's; with the row at 100–140
        // and a button at 110–130, 110 < 140 and 100 < 130 hold, so that button is clicked.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst {
            it.boundsInRoot.top < row.bottom && row.top < it.boundsInRoot.bottom
        }].performClick()
        compose.waitForIdle()
    }
    /**
     * Polls the tree for up to 20 s; substring = true matches texts that also carry changing
     * numbers or prefixes.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }
    private fun serve(path: String, body: String) = standIn.serve(path, body)

    @Test
    fun s1StartAsksMicFetchesWordListsAndOffersNewerBuild() {
        // Served before launch so the start-up fetch finds all three lists.
        standIn.wordLists("7")
        // Build 2 here brings up the banner, while build 1 in the next test does not.
        serve("dl/latest.json", """{"android":{"build":2,"notes":"修了几处小毛病","url":"https://updates.example/voice-2.apk"}}""")
        launch()
        // Starting the app must ask for the microphone and nothing else.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The three word lists are written as ota-<name>.json files in filesDir.
        compose.waitUntil(20_000) { listOf("lexicon", "phonetics", "pinyin").all { File(ctx.filesDir, "ota-$it.json").isFile } }
        waitFor("有新版本可以更新")
        node("修了几处小毛病").assertIsDisplayed()
        // The banner's button opens the manifest's url with ACTION_VIEW.
        node("前往下载").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://updates.example/voice-2.apk", view.dataString)
    }

    @Test
    fun s1NoBannerWithoutNewerBuild() {
        serve("dl/latest.json", """{"android":{"build":1,"notes":"同一版","url":"https://updates.example/voice-1.apk"}}""")
        launch()
        // Waits until the manifest was requested, then lets the UI settle, so the absence check
        // below runs after the response was handled and not before it.
        compose.waitUntil(20_000) { server.requests.any { it.path == "/dl/latest.json" } }
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(hasText("有新版本可以更新")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun s2ModelDownloadResumesThenReportsFailedCheck() {
        // The file the app's model request reaches, under the server's folder.
        val mirror = standIn.file("csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/model.int8.onnx")
        mirror.parentFile!!.mkdirs()
        // Sized to ModelStore.totalBytes but not a real model, so the download reaches full length
        // and then fails the check.
        RandomAccessFile(mirror, "rw").use { it.setLength(ModelStore.totalBytes) }
        File(ctx.filesDir, "model").mkdirs()
        // 3 × 1048576 = 3145728 bytes, which is where the Range header below must start and the 3
        // MB in the button's label.
        File(ctx.filesDir, "model/model.int8.onnx.part").writeBytes(ByteArray(3 * 1048576))
        launch()
        click("继续下载（续传 3 MB）")
        waitFor(" / 228 MB", substring = true)
        waitFor("再按一次会接着下", substring = true)
        node("没下完：校验不通过（可能被网络中间层改过）　再按一次会接着下").assertIsDisplayed()
        // StandInServer lowercases header names, hence "range".
        assertEquals("bytes=3145728-", server.requests.first { it.path.endsWith("model.int8.onnx") }.headers["range"])
        // After the failed check the partial file is gone.
        assertFalse(File(ctx.filesDir, "model/model.int8.onnx.part").exists())
    }

    @Test
    fun s2ReadyModelHidesTheCard() {
        // A model file of the expected size makes the download card disappear.
        readyModel(ctx)
        launch()
        node("启用卡皮语音键盘 & 切换").assertIsDisplayed()
        assertTrue(compose.onAllNodes(hasText("还差语音模型")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun s3OpensInputMethodSettings() {
        launch()
        click("启用卡皮语音键盘 & 切换")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun s4UpdateWordLists() {
        launch()
        // Waits for the three start-up /api/ requests, so the version bump below is seen only by
        // the button's fetch.
        compose.waitUntil(20_000) { server.requests.count { it.path.startsWith("/api/") } == 3 }
        standIn.wordLists("8")
        click("更新词表")
        waitFor("词表已更新（lexicon、phonetics、pinyin）")
        // The status text replaces the button's label and stays clickable; a second update sends
        // since=8 and gets 304.
        node("词表已更新（lexicon、phonetics、pinyin）").performClick()
        waitFor("已是最新")
        // Request.path is the full request URI, so it carries the query.
        assertTrue(server.requests.last().path.endsWith("?since=8"))
        val kept = File(ctx.filesDir, "ota-lexicon.json").readText()
        // Version 9 of lexicon lacks the expected content, so it must be rejected and the stored
        // copy kept byte for byte.
        serve("api/lexicon.json", """{"corrections":{}}""")
        serve("api/lexicon.version", "9")
        node("已是最新").performClick()
        waitFor("没连上：lexicon 格式不对，已保留原来那份")
        assertEquals(kept, File(ctx.filesDir, "ota-lexicon.json").readText())
        // With the server stopped, the next update must report a failed connection.
        server.stop()
        node("没连上：lexicon 格式不对，已保留原来那份").performClick()
        waitFor("没连上：pinyin 连不上：ConnectException")
    }

    @Test
    fun s5MyWords() {
        launch()
        type("正确写法，例如 李明哲", "李明哲")
        type("听错成什么（可以不填）", "李明者")
        click("加入识别")
        waitFor("李明哲  ←  李明者")
        assertEquals(listOf(UserData.Word("李明哲", "李明者")), UserData.words(ctx))
        // Deletes within the row of this entry, not whichever 删除 is first.
        clickLevel("删除", "李明哲  ←  李明者")
        assertTrue(UserData.words(ctx).isEmpty())
        assertTrue(compose.onAllNodes(hasText("李明哲  ←  李明者")).fetchSemanticsNodes().isEmpty())

        // Both fields are found by the text typed into them, which no longer matches their
        // placeholders.
        field("李明者").performTextClearance()
        field("李明哲").performTextClearance()
        node("加入识别").assertIsNotEnabled()
        field("正确写法，例如 李明哲").performTextInput("小明")
        // Two characters get the too-short warning and keep 加入识别 disabled.
        node("⚠ 只有 2 个字，太短——同音的词太多，认不准").assertIsDisplayed()
        node("加入识别").assertIsNotEnabled()
        field("小明").performTextClearance()
        field("正确写法，例如 李明哲").performTextInput("王晓明")
        // Three characters pass; the misheard form may stay empty, which gives Word("王晓明", "").
        waitFor("✓ 放开", substring = true)
        click("加入识别")
        waitFor("王晓明  ←  ")
        assertEquals(listOf(UserData.Word("王晓明", "")), UserData.words(ctx))
    }

    @Test
    fun s6s7SnippetsAndReplies() {
        launch()
        type("标签，例如 家", "家")
        type("内容，例如家庭住址", "广州天河路 1 号")
        // The 保存 button that shares a parent with the field holding 家.
        click(beside("保存", "家"))
        show("广州天河路 1 号")
        assertEquals(listOf(UserData.Snippet("家", "广州天河路 1 号")), UserData.snippets(ctx))
        clickLevel("删除", "广州天河路 1 号")
        assertTrue(UserData.snippets(ctx).isEmpty())

        show("辛苦了！")
        // Default replies show while replies.json does not exist yet.
        assertFalse(File(ctx.filesDir, "replies.json").exists())
        type("再加一条，例如「愿你平安！」", "愿你平安！")
        clickLevel("保存", "愿你平安！")
        show("愿你平安！")
        assertEquals("愿你平安！", UserData.replies(ctx).last())
        // The added reply comes last in a list of 7, so the defaults number six.
        assertEquals(7, UserData.replies(ctx).size)
        // Deleting a default reply must take it out of the stored list too.
        clickLevel("删除", "好的，收到！")
        assertFalse("好的，收到！" in UserData.replies(ctx))
    }

    @Test
    fun s8AiProvider() {
        launch()
        click("服务商：DeepSeek ▾")
        // Choosing a provider fills in its base URL and model, which the screen shows.
        node("OpenAI").performClick()
        show("https://api.openai.com/v1")
        node("gpt-5.6-luna").assertIsDisplayed()
        // The key is typed with spaces around it and must be stored trimmed.
        type("粘贴你的 API key", " sk-test ")
        click(beside("保存", "清除"))
        waitFor("已保存，现在键盘上的「荐回」「翻译」可以用了")
        assertEquals(AI.Provider("OpenAI", "https://api.openai.com/v1", "gpt-5.6-luna", "sk-test"), AI.provider(ctx))
        click("清除")
        waitFor("已清除")
        assertNull(AI.provider(ctx))
        // Clearing deletes ai-provider.json, not just its contents.
        assertFalse(File(ctx.filesDir, "ai-provider.json").exists())
    }

    @Test
    fun s9s10s11Switches() {
        launch()
        // With no provider saved, both AI switches are disabled.
        show("增强识别"); switchBeside("增强识别").assertIsNotEnabled()
        show("说完给我英文说法"); switchBeside("说完给我英文说法").assertIsNotEnabled()
        show("我惯用左手"); switchBeside("我惯用左手").performClick()
        assertTrue(Handedness.isLeft(ctx))

        // Saved directly, then relaunched so the screen reads the provider and enables both
        // switches.
        AI.saveProvider(ctx, AI.Provider("OpenAI", "https://api.openai.com/v1", "gpt-5.6-luna", "sk-test"))
        launch()
        show("增强识别"); switchBeside("增强识别").assertIsEnabled().performClick()
        assertTrue(CloudRecognition.isEnabled(ctx))
        show("说完给我英文说法"); switchBeside("说完给我英文说法").assertIsEnabled().performClick()
        assertTrue(EnglishCoach.isEnabled(ctx))
    }

    @Test
    fun s12AboutMe() {
        launch()
        val placeholder = "比如：\n我叫可乐。喜欢喝可乐加冰；吃可乐不吃百事。\n我在广州天河，买不到可乐的时候想买农夫山泉。"
        // 100 characters are typed; only 96 are kept, as the counter shows.
        type(placeholder, "我".repeat(100))
        show("96 / 96 字")
        click(beside("保存", "96 / 96 字"))
        waitFor("已保存")
        assertEquals("我".repeat(96), File(ctx.filesDir, "about-me.txt").readText())
        field("我".repeat(96)).performTextClearance()
        // Saving an empty text deletes about-me.txt.
        click(beside("保存", "0 / 96 字"))
        compose.waitForIdle()
        assertFalse(File(ctx.filesDir, "about-me.txt").exists())
    }

    @Test
    fun s13DiagnosticLog() {
        launch()
        click("查看日志")
        // With no log yet the panel shows its empty text.
        show("还没有记录。说一段话之后再回来看。")
        node("收起").performClick()
        // Written while the panel is closed; reopening it must read the new entry.
        DiagLog.write(ctx, "增强识别：OpenAI 听到「你好」")
        click("查看日志")
        waitFor("增强识别：OpenAI 听到「你好」", substring = true)
        click("清空日志")
        waitFor("还没有记录。说一段话之后再回来看。")
        // Clearing deletes diagnostic.log.
        assertFalse(File(ctx.filesDir, "diagnostic.log").exists())
    }
}
