/*
 * Renders a list section header: a top gap, the title in Ink, then a smaller subtitle in Faint.
 * Title and subtitle are fixed at construction, so each call draws the same header.
 */
package net.solrevex.voice

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SectionItemContent(
    private val title: String, private val subtitle: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The gap sets this header apart from whatever precedes it in the list.
        Spacer(Modifier.height(22.dp))
        Text(title, color = Ink, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        Text(
            subtitle, color = Faint, fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp)
        )
    }
}
