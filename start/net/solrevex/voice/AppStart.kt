/*
 * Runs the app once without asserting anything and prints what it shows. It serves the bundled
 * word lists as version 2 and a manifest naming build 2, launches MainActivity, and waits until
 * the pinyin list is stored and the update banner is shown. Then it scrolls the settings list
 * index by index and prints each new text in the tree. Finally it creates the VoiceKeyboard
 * service, starts input on an EditText's connection, and prints each horizontal row of its window.
 */
package net.solrevex.voice

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.solrevex.voice.ime.VoiceKeyboard
import org.robolectric.Robolectric
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs the app in Robolectric, its host here. It starts the
 * stand-in server (the bundled word lists as their next version, a release manifest naming a newer
 * build), launches MainActivity and prints the texts the settings screen shows, item by item;
 * then starts the keyboard service on an editor and prints its rows. Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val standIn = StandIn()

    @Test
    fun start() {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        standIn.wordLists("2")
        standIn.serve("dl/latest.json",
            """{"android":{"build":2,"notes":"第 2 版：词表更全。","url":"https://updates.example/voice-2.apk"}}""")
        ActivityScenario.launch(MainActivity::class.java)
        // Up to 30 s for both the word-list fetch and the manifest check to finish.
        compose.waitUntil(30_000) {
            File(ctx.filesDir, "ota-pinyin.json").isFile &&
                compose.onAllNodes(hasText("有新版本可以更新")).fetchSemanticsNodes().isNotEmpty()
        }
        println("词表已拉到：" + ctx.filesDir.list()!!.filter { it.startsWith("ota-") }.sorted().joinToString("、"))
        val list = compose.onNode(hasScrollAction())
        // The list's CollectionInfo gives how many items to scroll through.
        val rows = list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount
        // Keyed by node id and text, so texts still on screen after the next scroll print once.
        val printed = HashSet<Pair<Int, String>>()
        println("==== 卡皮语音输入法：设置页 ====")
        for (i in 0 until rows) {
            list.performScrollToIndex(i)
            compose.waitForIdle()
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                .filter { printed.add(it) }.forEach { println(it.second) }
        }
        val keyboard = Robolectric.buildService(VoiceKeyboard::class.java).create().get()
        val info = EditorInfo()
        (keyboard.onCreateInputMethodInterface() as InputMethod).startInput(EditText(ctx).onCreateInputConnection(info), info)
        keyboard.onStartInputView(info, false)
        println("==== 卡皮语音键盘（一行一排；第一排是候选栏）====")
        rows(keyboard.window.window!!.decorView)
    }

    /**
     * Depth-first; each horizontal LinearLayout is printed as one row, with each child read as a
     * TextView.
     */
    private fun rows(v: View) {
        if (v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL) {
            println("| " + (0 until v.childCount).joinToString(" | ") { (v.getChildAt(it) as TextView).text } + " |")
        } else if (v is ViewGroup) {
            for (i in 0 until v.childCount) rows(v.getChildAt(i))
        }
    }

    /**
     * Collects both plain and editable text, drops blank ones, and adds the children's texts after
     * the node's own.
     */
    private fun texts(n: SemanticsNode): List<Pair<Int, String>> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .map { n.id to it.text }.filter { it.second.isNotBlank() } + n.children.flatMap { texts(it) }
}
