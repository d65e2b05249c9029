/*
 * Appends timestamped lines to a log file in the app's files directory and trims it to the newest
 * 400 lines after each write. It returns the file's text, or a fixed hint when there is nothing to
 * show. Every file error is swallowed, so logging never interrupts its callers.
 */
package net.solrevex.voice

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 用户自己看得懂的诊断日志。只保留最近 KEEP_LINES 行。
 */
object DiagLog {

    private const val FILE = "diagnostic.log"
    private const val KEEP_LINES = 400

    private val stamp =
        SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    /**
     * Each write re-reads the whole file. Once it passes the limit, e.g. at 401 lines, the oldest
     * line is dropped and the file is rewritten.
     */
    fun write(ctx: Context, line: String) {
        runCatching {
            val f = file(ctx)
            f.appendText("${stamp.format(Date())}  $line\n")
            // 按行数截，不按大小。
            val lines = f.readLines()
            if (lines.size > KEEP_LINES) {
                f.writeText(lines.takeLast(KEEP_LINES).joinToString("\n") + "\n")
            }
        }
    }

    fun read(ctx: Context): String {
        // A missing, unreadable or blank file gives the fixed hint instead of its contents.
        return runCatching { file(ctx).readText() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: "还没有记录。说一段话之后再回来看。"
    }

    fun clear(ctx: Context) {
        runCatching { file(ctx).delete() }
    }
}
