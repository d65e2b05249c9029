/*
 * Reading the state's value during composition subscribes the label, so each change to the note
 * redraws it.
 */
package net.solrevex.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 词表同步按钮的文案：没有同步提示时显示默认文字。

internal class SyncNoteLabel(
    private val syncNoteState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        val note = syncNoteState.value
        // Only an empty string selects the default, so a blank but non-empty note is shown as is.
        var text = if (note.isEmpty()) "检查词表更新" else note
        Text(text, color = Sage)
    }
}
