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

    // 「说完给我英文说法」开关：没填 key 时不能打开。
    @Composable
    fun CoachCard() {
        val ctx = this@MainActivity
        // Seeded once from the stored flag; later changes made outside this card don't show until
        // it leaves composition.
        var on by remember { mutableStateOf(EnglishCoach.isEnabled(ctx)) }
        // Read on every recomposition, not remembered. When false the switch is disabled but keeps
        // showing whatever the stored flag says.
        val hasKey = EnglishCoach.available(ctx)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the spare width so the switch stays at the row's end.
                Text("说完给我英文说法", color = Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // Each toggle updates the shown state and the stored flag together.
                Switch(
                    checked = on,
                    onCheckedChange = {
                        on = it
                        EnglishCoach.setEnabled(ctx, it)
                    },
                    enabled = hasKey,
                )
            }
            Text(
                if (hasKey) "打开之后，你说的那句话会发给上面那把 key 的服务商（录音不会）。" +
                    "它觉得有更自然的说法就给一句，键盘上会多出一颗「朗读」——点了才念，不会自己出声。"
                else "要先在下面「AI 功能」里填 key。",
                color = Faint, fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

}
