package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.solrevex.voice.text.PhoneticExpander

class MainActivity : ComponentActivity() {

    /** 内置诊断日志：可展开查看，或清空。 */
    @Composable
    private fun DiagLogCard() {
        var open by remember { mutableStateOf(false) }
        var text by remember { mutableStateOf("") }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp)
        ) {
            Text(
                if (open) "收起" else "查看日志",
                modifier = Modifier.clickable {
                    // The log is read only on opening, so the text is a snapshot and does not
                    // refresh while the card stays open.
                    if (!open) text = DiagLog.read(this@MainActivity)
                    open = !open
                },
                color = Sage,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            if (open) {
                Spacer(Modifier.height(10.dp))
                Text(text, color = Ink, fontSize = 12.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                Spacer(Modifier.height(12.dp))
                // After clearing, the log is read again rather than blanked, so the view shows
                // whatever the store now holds.
                Text("清空日志", color = Faint, fontSize = 14.sp,
                    modifier = Modifier.clickable { DiagLog.clear(this@MainActivity); text = DiagLog.read(this@MainActivity) })
            }
        }
    }

    /**
     * Adds a single list item holding the title above the subtitle.
     */
    private fun androidx.compose.foundation.lazy.LazyListScope.section(
        title: String,
        subtitle: String,
    ) {
        item {
            Column {
                Text(title, color = Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(subtitle, color = Faint, fontSize = 13.sp)
            }
        }
    }

    /**
     * 加词表单：正确写法加上可选的听错写法。
     * 没填听错写法时，用拼音展开给出建议。
     */
    @Composable
    private fun AddWord(onSubmit: (String, String) -> Unit) {
        var word by remember { mutableStateOf("") }
        var mishear by remember { mutableStateOf("") }
        // Loaded once and kept across recompositions; it may be null, which turns off suggestions.
        val expander = remember { PhoneticExpander.load(this@MainActivity.assets) }
        // Recomputed only when word or mishear changes. It is null when the word is blank, a
        // mishearing was typed, or the expander failed to load.
        val suggestion = remember(word, mishear) {
            if (word.isBlank() || mishear.isNotBlank() || expander == null) null
            else expander.expand(word.trim())
        }

        Column {
            Field(word, "正确写法，例如 李明哲") { word = it }
            Field(mishear, "听错成什么（可以不填）") { mishear = it }

            suggestion?.let { s ->
                Text(
                    text = (if (s.pattern != null) "✓ " else "⚠ ") + s.reason,
                    modifier = Modifier.padding(top = 2.dp),
                    color = if (s.pattern != null) Sage else Color(0xFFB4691E),
                    fontSize = 12.sp,
                )
                // Only the first six protected words are listed.
                if (s.protected.isNotEmpty()) {
                    Text(
                        "这些常用词不会被动到：" + s.protected.take(6).joinToString("、"),
                        color = Faint, fontSize = 12.sp,
                    )
                }
                if (s.pattern == null) {
                    Text("填一下它听错成什么，按具体错法收也行。", color = Faint, fontSize = 12.sp)
                }
            }

            TextButton(
                onClick = { onSubmit(word, mishear) },
                enabled = word.isNotBlank() && (mishear.isNotBlank() || suggestion?.pattern != null),
            ) { Text("加入识别") }
        }
    }
}
