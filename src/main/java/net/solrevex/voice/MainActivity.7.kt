package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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

    // 关于我卡片：输入框、计数、保存、状态提示
    @Composable fun AboutMeCard() {
        // Plain remember, not rememberSaveable: after the activity is recreated, the text is
        // reloaded from PersonalContext and unsaved edits are lost.
        var text by remember { mutableStateOf(PersonalContext.aboutMe(this)) }
        var hint by remember { mutableStateOf("") }
        // Last persisted text. It starts equal to the loaded value, so Save stays disabled until
        // an edit. Typing back to the saved text disables it again.
        var saved by remember { mutableStateOf(text) }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
        ) {
            // Input is cut to 96 chars, so a longer paste is truncated. Any edit clears the hint.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(96); hint = "" },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp),
                textStyle = LocalTextStyle.current.copy(color = Ink, fontSize = 15.sp),
                placeholder = {
                    Text(
                        "比如：\n我叫可乐。喜欢喝可乐加冰；吃可乐不吃百事。\n我在广州天河，买不到可乐的时候想买农夫山泉。",
                        color = Faint, fontSize = 14.sp,
                    )
                },
            )
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Counts UTF-16 chars. Because of the cap, the warning colour shows only at
                // exactly 96.
                Text(
                    "${text.length} / 96 字",
                    color = if (text.length >= 96) Color(0xFFB4691E) else Faint,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                // Updating saved after saving disables the button until the next change.
                TextButton(
                    enabled = text != saved,
                    onClick = {
                        PersonalContext.save(this@MainActivity, text)
                        saved = text
                        hint = "已保存"
                    },
                ) { Text("保存") }
            }
            // Hidden until a save, then cleared by the next edit.
            if (hint.isNotEmpty()) Text(hint, color = Sage, fontSize = 13.sp)
            Text(
                "语音识别听人名地名最容易错——地名「伯明翰」会写成「博明汉」，人名「子灵」会写成「紫菱」。先把这些词告诉它，它拿不准时就有了偏向。\n\n" +
                "⚠️ 这段话会随每一次 AI 请求发给你填的那家服务商（用你自己的 key，我们不经手）。" +
                "只写名字就够了，不必写身份证件、住址门牌——它们对听得准没有帮助。\n\n" +
                "不填完全不影响任何功能，本机说话出字这条路根本不联网。",
                color = Faint, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp),
            )
        }
    }

}
