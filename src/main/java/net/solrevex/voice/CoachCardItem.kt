/*
 * The stored activity lets a lazy list call this object as a composable, and CoachCard draws
 * everything.
 */
package net.solrevex.voice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Screen 列表中的 item，转调 MainActivity 的引导卡片。

internal class CoachCardItem(
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = activity.CoachCard()
}
