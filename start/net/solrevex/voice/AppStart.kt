package net.solrevex.voice

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToIndex
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (see README): runs the app in Robolectric, its host here, launches
 * MainActivity and prints the texts the settings screen shows, item by item. Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val list = compose.onNode(hasScrollAction())
        val rows = list.fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount
        val printed = HashSet<Pair<Int, String>>()
        println("==== 卡皮语音输入法：设置页 ====")
        for (i in 0 until rows) {
            list.performScrollToIndex(i)
            compose.waitForIdle()
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
                .filter { printed.add(it) }.forEach { println(it.second) }
        }
    }

    private fun texts(n: SemanticsNode): List<Pair<Int, String>> =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)))
            .map { n.id to it.text }.filter { it.second.isNotBlank() } + n.children.flatMap { texts(it) }
}
