/*
 * Shows the add-word input inside a lazy list item; each submitted wrong/right pair is appended as
 * a Word to the state and then saved.
 */
package net.solrevex.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.solrevex.voice.UserData.Word

class AddWordItem(
    private val activity: MainActivity,
    private val words: MutableState<List<Word>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        activity.AddWord { wrong, right ->
            words.value = words.value + Word(wrong, right)
            UserData.saveWords(activity, words.value)
        }
    }
}
