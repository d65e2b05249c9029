package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    // Card with the switch for cloud-based enhanced recognition and an explanatory note.
    @Composable
    private fun EnhancedCard() {
        val context = this@MainActivity
        // Seeded once from the stored setting. After that only the switch changes it, and
        // onCheckedChange writes the local state and the stored value together so they stay in
        // step.
        var enabled by remember { mutableStateOf(CloudRecognition.isEnabled(context)) }
        // A null name disables the switch and picks the setup note. It is read again on every
        // recomposition, unlike enabled, which is remembered.
        val available = CloudRecognition.engineName(context)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("增强识别", color = Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = enabled, enabled = available != null,
                    onCheckedChange = { enabled = it; CloudRecognition.setEnabled(context, it) },
                )
            }
            // The non-null branch names the engine in the text.
            val note = if (available == null)
                "要先在下面「AI 功能」里填 OpenAI 的 key。⚠️ 这一版的增强识别只认 OpenAI——火山引擎那套凭据还没做，所以在中国大陆暂时用不上这一档。"
            else
                "打开后，这一段录音会送到 $available 识别（用你自己的 key，我们不经手）。这是本 App 唯一会把录音送出设备的功能，默认关着；平时说话出字全在本机，一个字节都不出去。听不通时自动退回本机，不会让你说的话丢掉。"
            Text(note, color = Faint, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
