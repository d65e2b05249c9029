/*
 * Builds the header, setup and lexicon-sync block at the top of a lazy list. It shows a title and
 * note, then the model card while modelReady is false, then a button that opens the system input
 * method settings, then a sync button. A sync tap sets syncNote to a checking message, fetches on
 * a new thread, and posts the result text back to syncNote on the UI thread, which relabels that
 * same button.
 */
package net.solrevex.voice

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 给 LazyColumn 用的模型+同步卡片 —— 在 item 作用域里调用。 */
class ModelAndSyncItem(
    private val activity: MainActivity,
    private val modelReady: MutableState<Boolean>,
    private val syncNote: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Text("卡皮语音输入法", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 28.dp, bottom = 4.dp))
        Text("在任何 App 里说话成文。下面几样都只存在这台手机上。", color = Faint, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 18.dp))

        // Once the card's callback sets modelReady to true, recomposition drops the card, so it
        // shows only until the model is ready.
        if (!modelReady.value) activity.ModelCard { modelReady.value = true }

        // —— 启用/切换键盘：打开系统的输入法设置 ——
        OutlinedButton(
            onClick = { activity.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("启用卡皮语音键盘 & 切换", fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(10.dp))

        // —— 更新词表：后台线程联网拉取，结果回到主线程显示 ——
        val onSync: () -> Unit = {
            syncNote.value = "检查中…"
            Thread {
                // This blocking network call runs on the new thread, away from the main thread.
                val out = LexiconSync.fetchAll(activity)
                // syncNote is Compose state, so the result is written back on the UI thread.
                activity.runOnUiThread {
                    // The when covers all three Outcome cases; for example, Updated with names a
                    // and b shows "a、b" inside the message.
                    syncNote.value = when (out) {
                        is LexiconSync.Outcome.Updated -> "词表已更新（${out.names.joinToString("、")}）"
                        is LexiconSync.Outcome.AlreadyLatest -> "已是最新"
                        is LexiconSync.Outcome.Failed -> "没连上：${out.why}"
                    }
                }
            }.start()
        }
        OutlinedButton(
            onClick = onSync,
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(syncNote.value.ifEmpty { "更新词表" }, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(10.dp))
    }
}
