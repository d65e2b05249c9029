/*
 * Shows a two-field input for a label and its content inside a lazy list item; each submitted pair
 * becomes a Snippet that is appended to the state and then saved.
 */
package net.solrevex.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.solrevex.voice.UserData.Snippet

class AddSnippetItem(
    private val activity: MainActivity,
    private val snippets: MutableState<List<Snippet>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        activity.AddPair("标签，例如 家",
            "内容，例如家庭住址", { trig, text ->
                snippets.value = snippets.value + Snippet(trig, text)
                // The list is read after the assignment, so the saved list includes the new
                // Snippet.
                UserData.saveSnippets(activity, snippets.value)
            })
    }
}
