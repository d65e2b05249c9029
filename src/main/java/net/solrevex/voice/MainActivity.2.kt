package net.solrevex.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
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
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    // 没有麦克风权限时在启动时申请一次。
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* 结果在这里不处理 */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permission result is ignored, so the request repeats on every onCreate until it is
        // granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
        // This runs before the fetch thread starts, so the fetch never races the cache drop.
        LexiconSync.dropCacheIfUpgraded(this)      // 升级后旧缓存整包作废
        setContent { MaterialTheme { MainContent(this) } }
        // 后台静默拉一次词库，失败就罢。
        Thread { runCatching { LexiconSync.fetchAll(this) } }.start()
    }

    // ── 下模型卡：点一下开始下载，显示进度；没下完可再按一次接着下。
    @Composable
    private fun ModelCard(onDone: () -> Unit) {
        var downloading by remember { mutableStateOf(false) }
        // This is read once when the card first composes, so a partial file from an earlier run
        // shows the resume label.
        var bytes by remember { mutableStateOf(ModelStore.downloadedBytes(this)) }
        var msg by remember { mutableStateOf("") }
        val total = ModelStore.totalBytes
        // Example: 157286400 / 1048576 = 150, printed as "150 MB".
        val mb = { b: Long -> "%.0f MB".format(b.toDouble() / 1048576.0) }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp)
                .background(Color(0xFFF2EFE8), RoundedCornerShape(14.dp))
                .padding(16.dp)
        ) {
            Text("还差语音模型", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Ink)
            Text(
                "识别在你手机上跑，所以模型要先下到本机（${mb(total)}）。只下这一次，" +
                    "之后完全离线可用。建议连 Wi-Fi。",
                fontSize = 13.sp, color = Faint,
                modifier = Modifier.padding(top = 4.dp, bottom = 10.dp)
            )
            if (downloading) {
                // Keyed only on total, the lambda is built once but reads the bytes state each
                // time it is drawn, so progress follows without rebuilding it. A total of 0 gives
                // 0 instead of dividing by zero. Example: 300 MB of 600 MB gives 0.5.
                val progress = remember(total) { { if (total > 0) bytes.toFloat() / total else 0f } }
                LinearProgressIndicator(
                    progress = progress,
                    modifier = Modifier.fillMaxWidth(),
                    color = Sage
                )
                Text(
                    "${mb(bytes)} / ${mb(total)}",
                    fontSize = 12.sp, color = Faint, modifier = Modifier.padding(top = 6.dp)
                )
            } else {
                val activity = this@MainActivity          // Column 的 lambda 里 this 是 ColumnScope
                OutlinedButton(
                    onClick = {
                        downloading = true; msg = ""
                        Thread {
                            // The progress callback runs on this worker thread, so state writes
                            // are posted to the UI thread. The second argument is ignored.
                            val outcome = ModelStore.download(activity) { got, _ ->
                                activity.runOnUiThread { bytes = got }
                            }
                            // On failure, downloading goes back to false, which brings the button
                            // back. Because bytes is already above 0, it then offers to resume.
                            activity.runOnUiThread {
                                downloading = false
                                when (outcome) {
                                    is ModelStore.Outcome.Done -> onDone()
                                    is ModelStore.Outcome.Failed -> msg = "没下完：${outcome.why}　再按一次会接着下"
                                }
                            }
                        }.start()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(if (bytes > 0) "继续下载（续传 ${mb(bytes)}）" else "下载语音模型 ${mb(total)}")
                }
            }
            if (msg.isNotEmpty()) {
                Text(msg, fontSize = 12.sp, color = Color(0xFFB4691E), modifier = Modifier.padding(top = 8.dp))
            }
        }
    }

}
