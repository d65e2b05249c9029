package net.solrevex.voice

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    @Composable
    private fun Screen() {
        // Each remember reads its store once, on first composition; after that, these values
        // change only through the setter lambdas passed below.
        var ready by remember { mutableStateOf(ModelStore.isReady(this)) }
        var words by remember { mutableStateOf(UserData.words(this)) }
        var snippets by remember { mutableStateOf(UserData.snippets(this)) }
        var replies by remember { mutableStateOf(UserData.replies(this)) }
        var update by remember { mutableStateOf<AppUpdate.Release?>(null) }
        var syncNote by remember { mutableStateOf("") }

        // 不卡界面——在 IO 线程查新版本，查到了才在上面亮一条。
        LaunchedEffect(Unit) {
            // LaunchedEffect(Unit) runs this once while Screen stays in composition and cancels it
            // when Screen leaves; a null result keeps the banner hidden.
            withContext(Dispatchers.IO) {
                update = checkForUpdate(this@MainActivity)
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
                    item { updateBanner(release, this@MainActivity) }
                }

                item { header(this@MainActivity, ready, { ready = it }, syncNote) { syncNote = it } }

                section("我的词", "容易被听错的词，包括特定的名字")

                item {
                    // The header and each row get the whole current list plus a setter, so an edit
                    // replaces the list and the LazyColumn recomposes from the new value.
                    wordsHeader(this@MainActivity, words) { words = it }
                }

                // No key is given, so rows are tracked by their position in the list.
                items(words) { word ->
                    wordItem(word, this@MainActivity, words) { words = it }
                }

                section("常用语", "住址、手机号、邮箱这类，键盘上一按就填")

                // 常用语：住址、手机号这类固定内容，键盘上一按就填。
                item {
                    snippetsHeader(this@MainActivity, snippets) { snippets = it }
                }

                items(snippets) { snippet ->
                    snippetItem(snippet, this@MainActivity, snippets) { snippets = it }
                }

                section("快捷回复", "整句的常用回复，点一下整条填进去")

                item {
                    repliesHeader(this@MainActivity, replies) { replies = it }
                }

                items(replies) { reply ->
                    replyItem(reply, this@MainActivity, replies) { replies = it }
                }
                section("AI 功能", "填了 key，键盘上的「荐回」和「翻译」才能用")

                item { aiKeyCard(this@MainActivity) }

                section("听得更准一点", "口音重、本机听不准时打开")

                item { hearingCard(this@MainActivity) }

                section("键盘设置", "惯用手、按键位置")

                item { keyboardCard(this@MainActivity) }

                section("英文练习", "说完给你一句更自然的英文说法，能念出来")

                item { englishCard(this@MainActivity) }

                section("让 AI 对我有些了解", "写上名字、常去的地方、常提到的人")

                item { personalCard(this@MainActivity) }

                // ── 诊断 ──
                section("诊断日志", "出怪事时看这里，只存本机")

                item { diagnosticCard(this@MainActivity) }

                item { footer() }
            }
        }
    }

}
