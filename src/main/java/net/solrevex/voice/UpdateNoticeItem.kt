/*
 * Draws a tinted, rounded panel inside a lazy list from a release's notes and url, and uses the
 * activity to open the link. Nothing is fetched here, because the release is fixed when the item
 * is built.
 */
package net.solrevex.voice

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Screen 列表中的新版本提示 item：显示更新说明，点击按钮打开下载地址。

internal class UpdateNoticeItem(
    private val release: AppUpdate.Release,
    private val activity: MainActivity,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        with(scope) {
            // The top padding separates the panel from the entry above it, and the tint is Sage at
            // 12% alpha.
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                RoundedCornerShape(12.dp),
                color = Sage.copy(alpha = 0.12f),
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("有新版本可以更新", color = Ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // Whitespace-only notes count as absent, so no empty text line is added.
                    if (release.notes.isNotBlank()) {
                        Text(release.notes, color = Faint, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    }
                    Button(
                        {
                            // ACTION_VIEW on the parsed url lets the system choose an app that can
                            // open the link, such as a browser.
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.url)))
                        },
                        Modifier.padding(top = 10.dp),
                    ) { Text("前往下载") }
                }
            }
        }
    }
}
