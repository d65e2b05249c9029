/*
 * Callable composable that renders by delegating to the activity's Screen.
 */
package net.solrevex.voice

import androidx.compose.runtime.Composable

internal class MainContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        activity.Screen()
    }
}
