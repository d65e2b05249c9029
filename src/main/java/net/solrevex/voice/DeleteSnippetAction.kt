/*
 * Click callback that removes Snippet s from the state and saves the remaining list.
 */
package net.solrevex.voice

import androidx.compose.runtime.MutableState
import net.solrevex.voice.UserData.Snippet

class DeleteSnippetAction(
    private val s: Snippet,
    private val activity: MainActivity,
    private val snippets: MutableState<List<Snippet>>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first element equal to s, so later duplicates stay.
        snippets.value = snippets.value - s
        UserData.saveSnippets(activity, snippets.value)
    }
}
