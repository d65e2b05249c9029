/*
 * Draws one snippet row, with the label and a text preview on the left and a delete button on the
 * right. The row looks up its snippet by index in the captured items, and the button's action gets
 * that snippet, the activity and the shared snippets state.
 */
package net.solrevex.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SnippetItemContent(
    private val items: List<UserData.Snippet>,
    private val activity: MainActivity,
    private val snippets: MutableState<List<UserData.Snippet>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val snippet = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text column the leftover width, which keeps the button at the
            // right edge.
            Column(Modifier.weight(1f)) {
                Text(snippet.label, color = Ink, fontSize = 15.sp)
                // Longer snippet text stops after two lines, so rows stay short.
                Text(snippet.text, color = Faint, fontSize = 13.sp, maxLines = 2)
            }
            // The action is rebuilt only when snippet or activity changes; snippets is captured
            // but is not a remember key.
            TextButton(
                remember(
                    snippet,
                    activity
                ) { DeleteSnippetAction(snippet, activity, snippets) },
                content = { Text("删除", color = Faint, fontSize = 13.sp) })
        }
    }
}
