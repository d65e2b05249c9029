/*
 * Keeps one short piece of user-written text in an app-private file and wraps it as an extra block
 * appended to the post-processing prompt. Reads and writes swallow I/O errors, so a missing or
 * unreadable file reads as empty.
 */
package net.solrevex.voice

import android.content.Context
import java.io.File

/**
 * 用户的「关于我」——一小段用户自己写的纯文本（名字、在做什么、同事/熟人称呼），
 * 作为背景读进后处理提示词。
 *
 * 存为 app 私有文件（`filesDir/about-me.txt`）。
 */
object PersonalContext {
    private const val FILE = "about-me.txt"

    /**
     * 输入框的字数上限。
     */
    const val CHARACTER_LIMIT = 96

    private fun file(ctx: Context): File = File(ctx.filesDir, FILE)

    /**
     * 当前内容；没有就空串。
     */
    fun aboutMe(ctx: Context): String =
        runCatching { file(ctx).readText() }.getOrDefault("").trim()

    /**
     * 保存；空白 = 清空。
     */
    fun save(ctx: Context, text: String) {
        val t = text.trim()
        // Blank input deletes the file, after which aboutMe and forAI return empty strings.
        runCatching {
            if (t.isEmpty()) file(ctx).delete() else file(ctx).writeText(t)
        }
    }

    /**
     * 拼进后处理提示词的尾巴——没有就空串，整段跳过。
     */
    fun forAI(ctx: Context): String {
        val me = aboutMe(ctx)
        // Returning "" for an empty profile lets callers append the result unconditionally.
        if (me.isEmpty()) return ""
        return "\n\n下面是这位用户的基本情况，**只用来判断人名、地名和专有名词该怎么写**——绝不要复述它、不要接着它写、不要把它包含在输出里：\n" +
            "<关于用户>\n$me\n</关于用户>\n" +
            "语音识别常把其中的名字写成同音的别字（例如把「伯明翰」写成「博明汉」）。**看见这类同音走音就按上面的写法改回来**；上下文说不通就别动。"
    }
}
