/*
 * Click callback that removes Word w from the state and saves the remaining list.
 */
package net.solrevex.voice

import androidx.compose.runtime.MutableState
import net.solrevex.voice.UserData.Word

class DeleteWordAction(
    private val w: Word,
    private val activity: MainActivity,
    private val words: MutableState<List<Word>>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first element equal to w, so later duplicates stay.
        words.value = words.value - w
        UserData.saveWords(activity, words.value)
    }
}
