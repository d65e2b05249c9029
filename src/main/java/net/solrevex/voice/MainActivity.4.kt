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

    // ==================== 左右手 ====================

    /** 左右手开关：切换后立即写回 [Handedness]。 */
    @Composable
    private fun HandednessCard() {
        // Read from Handedness once and kept by remember across recompositions. A change made
        // elsewhere while this card is shown is not picked up.
        var isLeft by remember { mutableStateOf(Handedness.isLeft(this)) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the label take the spare width, which pushes the Switch to the
                // right edge.
                Text("我惯用左手", color = Ink, fontSize = 16.sp,
                    modifier = Modifier.weight(1f))
                // Inside Row's content `this` is the RowScope, so the activity has to be named
                // with this@MainActivity. The local state is set first so the switch redraws at
                // once, then the choice is stored.
                Switch(checked = isLeft, onCheckedChange = { on ->
                    isLeft = on
                    Handedness.setLeft(this@MainActivity, on)
                })
            }
            Text(
                "键盘上每一行都是按常用程度排的，最常按的在右边——右手握机时拇指从右下往左上够最省力。" +
                    "左手握机时省力的是左边，所以这个开关把那几行整个左右对调。\n\n" +
                    "字母行、数字行、候选栏不翻——那几处的顺序是 qwerty 和名次，翻了就是错的。",
                color = Faint, fontSize = 13.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }

}
