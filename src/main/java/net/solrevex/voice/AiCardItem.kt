/*
 * Renders only MainActivity's AICard composable inside a lazy list item's scope.
 */
package net.solrevex.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class AiCardItem(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        activity.AICard()
    }
}
