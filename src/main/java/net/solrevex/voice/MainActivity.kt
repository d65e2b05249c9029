/*
 * Hosts the settings screen in Compose: on create it asks for microphone permission if it is
 * missing, discards word-list caches from an older install, sets the content and starts a
 * background word-list fetch. Screen lays out a LazyColumn of sections whose items come from
 * helper functions, passing shared MutableState lists so that an edit replaces a whole list and
 * recomposes it. Each card reads its stored value once through remember and writes back to its
 * store on every change. ModelCard runs the speech-model download on a plain thread and posts
 * progress to the UI thread.
 */
package net.solrevex.voice

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.solrevex.voice.text.PhoneticExpander

// 主界面配色：纸白底，墨色字
internal val Paper = Color(0xFFF8F0DF)
internal val Ink = Color(0xFF193F4B)
/**
 * Faint is used for secondary explanatory text; Sage for progress, status lines and tappable text.
 */
internal val Faint = Color(0xFF70521C)
internal val Sage = Color(0xFF287A74)

class MainActivity : ComponentActivity() {
    // 没有麦克风权限时在启动时申请一次。
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* 结果在这里不处理 */ }

    // Order matters: dropCacheIfUpgraded runs before the fetch thread starts, so a fetch after an
    // upgrade is not wiped by the cleanup and goes out without since.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
        LexiconSync.dropCacheIfUpgraded(this)      // 升级后旧缓存整包作废
        setContent { MaterialTheme { MainContent(this)() } }
        // 后台静默拉一次词库，失败就罢。
        Thread { runCatching { LexiconSync.fetchAll(this) } }.start()
    }

    // ── 下模型卡：点一下开始下载，显示进度；没下完可再按一次接着下。
    @Composable
    fun ModelCard(onDone: () -> Unit) {
        // downloading switches between the button and the progress bar; bytes starts from what is
        // already on disk, so a partial download is offered as a resume.
        var downloading by remember { mutableStateOf(false) }
        var bytes by remember { mutableStateOf(ModelStore.downloadedBytes(this)) }
        var msg by remember { mutableStateOf("") }
        val total = ModelStore.totalBytes
        // Bytes are shown in units of 1048576, rounded to whole MB; for example 157286400 shows as
        // 150 MB.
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
                // The lambda is remembered per total but reads bytes on every call, so the bar
                // follows progress; 52428800 of 104857600 gives 0.5, and a total of 0 shows 0
                // instead of dividing by zero.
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
                            // The download blocks this worker thread; each progress value is
                            // handed to runOnUiThread before it updates bytes, so state is written
                            // from the UI thread.
                            val outcome = ModelStore.download(activity) { got, _ ->
                                activity.runOnUiThread { bytes = got }
                            }
                            // The result is posted after the progress updates, so downloading
                            // turns off last; Done calls onDone, and Failed keeps bytes so that
                            // the button turns into a resume.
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
                    // Any bytes above 0 make the label a resume; at 0 it offers the full download
                    // size.
                    Text(if (bytes > 0) "继续下载（续传 ${mb(bytes)}）" else "下载语音模型 ${mb(total)}")
                }
            }
            if (msg.isNotEmpty()) {
                Text(msg, fontSize = 12.sp, color = Color(0xFFB4691E), modifier = Modifier.padding(top = 8.dp))
            }
        }
    }

    @Composable
    fun Screen() {
        // Each remember reads its store once, on first composition; after that, these values
        // change only through the states passed below.
        val ready = remember { mutableStateOf(ModelStore.isReady(this)) }
        val words = remember { mutableStateOf(UserData.words(this)) }
        val snippets = remember { mutableStateOf(UserData.snippets(this)) }
        val replies = remember { mutableStateOf(UserData.replies(this)) }
        // update stays null until the check returns a Release, and a null result shows no banner.
        var update by remember { mutableStateOf<AppUpdate.Release?>(null) }
        val syncNote = remember { mutableStateOf("") }

        // 不卡界面——在 IO 线程查新版本，查到了才在上面亮一条。
        LaunchedEffect(Unit) {
            // The check runs on Dispatchers.IO; writing its result into update recomposes the list
            // and shows the banner at the top.
            withContext(Dispatchers.IO) {
                update = AppUpdate.check(this@MainActivity)
            }
        }

        // 整个界面固定用纸白底（Paper）。
        Surface(modifier = Modifier.fillMaxSize(), color = Paper) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 18.dp)
            ) {
                // 有新版本才在最上面亮一条。
                val release = update
                if (release != null) {
                    // Each item helper returns a lambda over the item scope, which is invoked here
                    // with this.
                    item { UpdateNoticeItem(release, this@MainActivity)(this) }
                }

                // ready and syncNote are passed as state objects, so the item can change them and
                // Screen sees the new values.
                item { ModelAndSyncItem(this@MainActivity, ready, syncNote)(this) }

                item { SectionItemContent("我的词", "容易被听错的词，包括特定的名字")(this) }

                item {
                    // The header and each row get the whole current list's state, so an edit
                    // replaces the list and the LazyColumn recomposes from the new value.
                    AddWordItem(this@MainActivity, words)(this)
                }

                // items takes the current size, and each row gets the same list snapshot plus its
                // index; 3 words give rows for i = 0, 1 and 2.
                items(words.value.size) { i ->
                    WordItemContent(words.value, this@MainActivity, words).invoke(this, i)
                }

                item { SectionItemContent("常用语", "住址、手机号、邮箱这类，键盘上一按就填")(this) }

                // 常用语：住址、手机号这类固定内容，键盘上一按就填。
                item {
                    AddSnippetItem(this@MainActivity, snippets)(this)
                }

                // Snippet rows follow the word-row pattern: the list snapshot plus the index, with
                // snippets passed so that an edit replaces the list.
                items(snippets.value.size) { i ->
                    SnippetItemContent(snippets.value, this@MainActivity, snippets)(this, i)
                }

                item { SectionItemContent("快捷回复", "整句的常用回复，点一下整条填进去")(this) }

                item {
                    AddReplyItem(this@MainActivity, replies)(this)
                }

                // Reply rows use the same snapshot-and-index pattern with the replies state.
                items(replies.value.size) { i ->
                    ReplyItemContent(replies.value, this@MainActivity, replies).invoke(this, i)
                }
                item { SectionItemContent("AI 功能", "填了 key，键盘上的「荐回」和「翻译」才能用")(this) }

                item { AiCardItem(this@MainActivity)(this) }

                item { SectionItemContent("听得更准一点", "口音重、本机听不准时打开")(this) }

                item { EnhancedCardItem(this@MainActivity)(this) }

                item { SectionItemContent("键盘设置", "惯用手、按键位置")(this) }

                item { HandednessCardItem(this@MainActivity)(this) }

                item { SectionItemContent("英文练习", "说完给你一句更自然的英文说法，能念出来")(this) }

                item { CoachCardItem(this@MainActivity)(this) }

                item { SectionItemContent("让 AI 对我有些了解", "写上名字、常去的地方、常提到的人")(this) }

                item { AboutMeCardItem(this@MainActivity)(this) }

                // ── 诊断 ──
                item { SectionItemContent("诊断日志", "出怪事时看这里，只存本机")(this) }

                item { DiagLogCardItem(this@MainActivity)(this) }

                // footer adds 32 dp of empty space after the last card.
                item { footer() }
            }
        }
    }

    @Composable
    private fun footer() {
        Spacer(Modifier.height(32.dp))
    }

    // ==================== 左右手 ====================

    /** 左右手开关：切换后立即写回 [Handedness]。 */
    @Composable
    fun HandednessCard() {
        // The initial value is read from the flag file once; after that the switch updates local
        // state and the file together.
        var isLeft by remember { mutableStateOf(Handedness.isLeft(this)) }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我惯用左手", color = Ink, fontSize = 16.sp,
                    modifier = Modifier.weight(1f))
                // Writing the flag on every change means the keyboard side reads the new
                // handedness the next time it checks Handedness.isLeft.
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

    // 「说完给我英文说法」开关：没填 key 时不能打开。
    @Composable
    fun CoachCard() {
        val ctx = this@MainActivity
        var on by remember { mutableStateOf(EnglishCoach.isEnabled(ctx)) }
        // hasKey is recomputed on every recomposition, so provider changes show up when this card
        // recomposes; it also needs the lexicon's coach prompt, not just a provider.
        val hasKey = EnglishCoach.available(ctx)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Color.White, RoundedCornerShape(12.dp))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("说完给我英文说法", color = Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                // While disabled, the switch still shows the stored value, so a switch turned on
                // earlier can appear on and greyed out.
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

    // Card with the switch for cloud-based enhanced recognition and an explanatory note.
    @Composable
    fun EnhancedCard() {
        val context = this@MainActivity
        var enabled by remember { mutableStateOf(CloudRecognition.isEnabled(context)) }
        // A null engineName is what disables the switch; when it is not null, the same value names
        // the service in the note.
        val available = CloudRecognition.engineName(context)
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("增强识别", color = Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = enabled, enabled = available != null,
                    onCheckedChange = { enabled = it; CloudRecognition.setEnabled(context, it) },
                )
            }
            val note = if (available == null)
                "要先在下面「AI 功能」里填 OpenAI 的 key。⚠️ 这一版的增强识别只认 OpenAI——火山引擎那套凭据还没做，所以在中国大陆暂时用不上这一档。"
            else
                "打开后，这一段录音会送到 $available 识别（用你自己的 key，我们不经手）。这是本 App 唯一会把录音送出设备的功能，默认关着；平时说话出字全在本机，一个字节都不出去。听不通时自动退回本机，不会让你说的话丢掉。"
            Text(note, color = Faint, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }

    // 关于我卡片：输入框、计数、保存、状态提示
    @Composable fun AboutMeCard() {
        var text by remember { mutableStateOf(PersonalContext.aboutMe(this)) }
        var hint by remember { mutableStateOf("") }
        // saved mirrors what was last stored, so the Save button stays disabled until the text
        // differs from it.
        var saved by remember { mutableStateOf(text) }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp),
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(PersonalContext.CHARACTER_LIMIT); hint = "" },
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
                Text(
                    "${text.length} / ${PersonalContext.CHARACTER_LIMIT} 字",
                    color = if (text.length >= PersonalContext.CHARACTER_LIMIT) Color(0xFFB4691E) else Faint,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                TextButton(
                    enabled = text != saved,
                    onClick = {
                        PersonalContext.save(this@MainActivity, text)
                        saved = text
                        hint = "已保存"
                    },
                ) { Text("保存") }
            }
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

    /** 内置诊断日志：可展开查看，或清空。 */
    @Composable
    fun DiagLogCard() {
        var open by remember { mutableStateOf(false) }
        var text by remember { mutableStateOf("") }
        Column(
            Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(14.dp)
        ) {
            Text(
                if (open) "收起" else "查看日志",
                modifier = Modifier.clickable {
                    // The log is read only when the card is opened, so it is a snapshot; newer
                    // entries appear after closing and opening again.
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
                Text("清空日志", color = Faint, fontSize = 14.sp,
                    modifier = Modifier.clickable { DiagLog.clear(this@MainActivity); text = DiagLog.read(this@MainActivity) })
            }
        }
    }

    // Adds one LazyColumn item with a title line and a smaller subtitle line under it.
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
    fun AddWord(onSubmit: (String, String) -> Unit) {
        var word by remember { mutableStateOf("") }
        var mishear by remember { mutableStateOf("") }
        // The expander is loaded from assets once per composition; if it is null there are no
        // suggestions, and typing a mishearing is the only way to enable submit.
        val expander = remember { PhoneticExpander.load(this@MainActivity.assets) }
        // Recomputed only when word or mishear changes; there is no suggestion while the word is
        // blank or once a mishearing is typed.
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

    private enum class DetailTab { PendingQuestion, LearnedPairs, Decks }
    private enum class PendingAction { Dismiss, SaveText, SaveAudio }
    private enum class PendingQuestionFilter { All, WithSpeech, TextOnly }

    @Composable
    fun AddPair(
        leftLabel: String,
        rightLabel: String,
        onSubmit: (String, String) -> Unit
    ) {
        val left = remember { mutableStateOf("") }
        val right = remember { mutableStateOf("") }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Field(value = left.value, label = leftLabel, onValue = { left.value = it })
            Field(value = right.value, label = rightLabel, onValue = { right.value = it })
            // Both values are trimmed before onSubmit, then both fields are reset; the blank check
            // in onClick repeats the enabled rule.
            TextButton(
                onClick = {
                    if (left.value.isBlank() || right.value.isBlank()) return@TextButton
                    onSubmit(left.value.trim(), right.value.trim())
                    left.value = ""
                    right.value = ""
                },
                enabled = left.value.isNotBlank() && right.value.isNotBlank(),
                content = { Text("保存") }
            )
        }
    }

    @Composable
    fun AddOne(
        label: String,
        onSubmit: (String) -> Unit
    ) {
        val text = remember { mutableStateOf("") }
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                Field(value = text.value, label = label, onValue = { text.value = it })
            }
            // The value is trimmed before onSubmit and the field is emptied afterwards, so the
            // same entry cannot be submitted twice by repeated taps.
            TextButton(
                onClick = {
                    if (text.value.isBlank()) return@TextButton
                    onSubmit(text.value.trim())
                    text.value = ""
                },
                enabled = text.value.isNotBlank(),
                content = { Text("保存") }
            )
        }
    }

    // The label is shown as the field's placeholder text.
    @Composable
    private fun Field(value: String, label: String, onValue: (String) -> Unit) {
        val textStyle = TextStyle(color = Ink, fontSize = 15.sp)
        // There is no label slot, so the label shows only while value is empty and disappears once
        // text is typed.
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            enabled = true,
            readOnly = false,
            textStyle = textStyle,
            placeholder = { Text(label, fontSize = 13.sp) },
            shape = RoundedCornerShape(10.dp)
        )
    }

    @Composable
    fun AICard() {
        // AI 服务商设置：选预设、填接口地址、模型名和 key，保存在本机。
        val existing = remember { AI.providerOf(this) }
        var preset by remember {
            mutableStateOf(
                if (existing != null) AI.presets.firstOrNull { it.name == existing.name } ?: AI.presets.last()
                else AI.presets[0]
            )
        }
        var baseURL by remember { mutableStateOf(existing?.baseURL ?: AI.presets[0].baseURL) }
        var model by remember { mutableStateOf(existing?.model ?: AI.presets[0].model) }
        var key by remember { mutableStateOf(existing?.key ?: "") }
        // The status line starts as connected only when the saved provider reports isUsable;
        // otherwise it starts empty.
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
                TextButton(onClick = {
                    val k = key.trim(); key = k
                    if (k.isBlank()) {
                        AI.saveProvider(this@MainActivity, null); status = "已清空"
                    } else {
                        // The provider is saved under the preset's name with the URL and model as
                        // typed, which may differ from the preset's defaults.
                        AI.saveProvider(this@MainActivity, AI.Provider(preset.name, baseURL, model, k))
                        status = "已保存，现在键盘上的「荐回」「翻译」可以用了"
                    }
                }) { Text("保存") }
                // Clear removes the stored provider and empties the key field, but leaves the
                // preset, URL and model as shown.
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
