/*
 * Draws one row of a lazy list of UserData.Word entries: the text shows word and heardAs joined by
 * an arrow, with a delete text button on the right. The entry is read from items by index. A click
 * builds a DeleteWordAction from that entry, the activity and the shared words state, and runs it.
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

// One row of the word list: the word with what was heard, plus a button acting on it.
class WordItemContent(
    private val items: List<UserData.Word>,
    private val activity: MainActivity,
    private val words: MutableState<List<UserData.Word>>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if index is out of range, so the index must come from a list the
        // same size as items.
        val word: UserData.Word = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Unlike the reply row, this text has no weight, so it is measured before the button
            // and a long entry can leave the button little room.
            androidx.compose.material3.Text(
                text = "${word.word}  ←  ${word.heardAs}",
                color = Ink,
                fontSize = 15.sp
            )
            // Keyed on the entry and activity, compared by equals, so the lambda is rebuilt only
            // when either changes; words is not a key.
            val onDelete: () -> Unit = remember(word, activity) {
                {
                    // A fresh DeleteWordAction is created on every click and invoked at once.
                    DeleteWordAction(word, activity, words)()
                }
            }
            TextButton(
                onClick = onDelete,
                content = { androidx.compose.material3.Text("删除", color = Faint, fontSize = 13.sp) }
            )
        }
    }
}
