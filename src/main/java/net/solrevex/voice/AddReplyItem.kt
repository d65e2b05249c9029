/*
 * Shows an add-reply input inside a lazy list item; each entered value is appended to the replies
 * state and then saved through UserData.
 */
package net.solrevex.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class AddReplyItem(
    private val activity: MainActivity,
    private val replies: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        activity.AddOne("再加一条，例如「愿你平安！」",
            { v ->
                replies.value = replies.value + v
                // The list is read after the assignment, so the saved list already holds the new
                // reply.
                UserData.saveReplies(activity, replies.value)
            })
    }
}
