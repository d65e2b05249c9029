/*
 * Draws one row of a lazy list of reply strings, with the reply text on the left and a delete text
 * button on the right. The row reads its string from items by index. A click builds a
 * DeleteReplyAction from that string, the activity and the shared replies state, and runs it.
 */
package net.solrevex.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One row of the reply list: the reply text, plus a button acting on it.
class ReplyItemContent(
    private val items: List<String>,
    private val activity: MainActivity,
    private val replies: MutableState<List<String>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if index is out of range, so callers must pass indices from a list
        // the same size as items.
        val line: String = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text all the width the button leaves, so a long reply wraps
            // rather than pushing the button out of the row.
            androidx.compose.material3.Text(
                text = line,
                modifier = Modifier.weight(1.0f),
                color = Ink,
                fontSize = 15.sp
            )
            // Keyed on line and activity, so recompositions with the same pair reuse one lambda;
            // replies is not a key, so the state object captured first stays in use.
            val onDelete: () -> Unit = remember(line, activity) {
                {
                    // A fresh DeleteReplyAction is created on every click and invoked at once.
                    DeleteReplyAction(line, activity, replies)()
                }
            }
            TextButton(
                onClick = onDelete,
                content = { androidx.compose.material3.Text("删除", color = Faint, fontSize = 13.sp) }
            )
        }
    }
}
