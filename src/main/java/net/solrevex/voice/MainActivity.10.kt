package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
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

    @Composable
    fun AICard() {
        // AI 服务商设置：选预设、填接口地址、模型名和 key，保存在本机。
        val existing = remember { AI.providerOf(this) }
        // A saved provider whose name matches no preset falls back to the last preset. With
        // nothing saved, the first preset is used.
        var preset by remember {
            mutableStateOf(
                if (existing != null) AI.presets.firstOrNull { it.name == existing.name } ?: AI.presets.last()
                else AI.presets[0]
            )
        }
        var baseURL by remember { mutableStateOf(existing?.baseURL ?: AI.presets[0].baseURL) }
        var model by remember { mutableStateOf(existing?.model ?: AI.presets[0].model) }
        var key by remember { mutableStateOf(existing?.key ?: "") }
        // Reports a connection only when the saved provider is usable, not just present.
        var status by remember { mutableStateOf(if (existing != null && existing.isUsable) "已连 ${existing.name}" else "") }
        var menuOpen by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF2EFE8), RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            Text("语音输入、整理、拼音这些核心功能一分钱不花，也不用填。只有「荐回」和「翻译」要调 AI，费用直接跟服务商结算，我们不经手。",
                color = Faint, fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))

            Box {
                OutlinedButton(onClick = { menuOpen = true }, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)) {
                    Text("服务商：${preset.name} ▾")
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    for (p in AI.presets) {
                        DropdownMenuItem(
                            text = { Text(p.name) },
                            onClick = { preset = p; baseURL = p.baseURL; model = p.model; menuOpen = false },
                        )
                    }
                }
            }
            Field(baseURL, "接口地址") { baseURL = it }
            Field(model, "模型名") { model = it }
            Field(key, "粘贴你的 API key") { key = it }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The key is trimmed and written back, so the field shows exactly what gets saved.
                // A blank key removes the saved provider instead of storing an empty key.
                TextButton(onClick = {
                    val k = key.trim(); key = k
                    if (k.isBlank()) {
                        AI.saveProvider(this@MainActivity, null); status = "已清空"
                    } else {
                        // This stores the edited address and model, not the preset's defaults.
                        // Only the key is trimmed.
                        AI.saveProvider(this@MainActivity, AI.Provider(preset.name, baseURL, model, k))
                        status = "已保存，现在键盘上的「荐回」「翻译」可以用了"
                    }
                }) { Text("保存") }
                // Clears storage and the key field, but leaves the address and model as typed.
                TextButton(onClick = { AI.saveProvider(this@MainActivity, null); key = ""; status = "已清除" }) {
                    Text("清除")
                }
            }
            if (status.isNotEmpty()) Text(status, color = Sage, fontSize = 12.sp)
            Text("key 只存在这台手机上，直接发给你选的服务商，不经过我们的服务器——我们没有能力看到它。" +
                "大陆推荐 DeepSeek：注册简单、可直连、便宜。",
                color = Faint, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
