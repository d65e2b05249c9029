package net.solrevex.voice

import androidx.compose.runtime.Composable

internal class OnCreateContent(private val activity: MainActivity): @Composable () -> Unit {
    /**
     * Only forwards to activity.Screen(), which supplies the whole UI.
     */
    override fun invoke() {
        activity.Screen()
    }
}
