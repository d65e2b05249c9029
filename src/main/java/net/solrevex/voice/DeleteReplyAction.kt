/*
 * Click callback that removes reply r from the state and saves the list.
 */
package net.solrevex.voice

import androidx.compose.runtime.MutableState

class DeleteReplyAction(
    private val r: String,
    private val activity: MainActivity,
    private val replies: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first equal string, so duplicates remain.
        replies.value = replies.value - r
        UserData.saveReplies(activity, replies.value)
    }
}
