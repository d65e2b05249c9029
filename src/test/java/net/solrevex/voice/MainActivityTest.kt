/*
 * Launches MainActivity with the Compose test rule under Robolectric. It checks that the
 * missing-model card is shown, then scrolls to each section title in turn and asserts it is
 * displayed.
 */
package net.solrevex.voice

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.performScrollToNode
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsModelCardAndEverySection() {
        compose.onNodeWithText("还差语音模型").assertIsDisplayed()
        for (title in listOf("我的词", "常用语", "快捷回复", "AI 功能", "听得更准一点", "键盘设置", "英文练习",
            "让 AI 对我有些了解", "诊断日志")) {
            // Lower sections start off screen, so each title is scrolled into view before the
            // check.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(title))
            compose.onNodeWithText(title).assertIsDisplayed()
        }
    }
}
