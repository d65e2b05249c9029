/*
 * Keeps one light and one dark set of ARGB colors. resolve reads the system night mode into a
 * shared flag, and the color getters consult that flag on every read. Colors read before resolve,
 * or when night mode is undefined, come from the light set.
 */
package net.solrevex.voice.ime

import android.content.Context
import android.content.res.Configuration

/**
 * 键盘调色板：浅色、深色各一套。
 *
 * 经 [resolve] 按系统深浅色切换：不解析的话键盘始终停在浅色。
 */
object Palette {
    // 不解析就当浅色。
    private var dark = false

    /**
     * Only the night bits are compared. The flag records the configuration at call time and
     * changes only when this is called again.
     */
    fun resolve(ctx: Context) {
        dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    private fun pick(light: Int, night: Int) = if (dark) night else light

    /**
     * Each getter recomputes on access, so callers holding Palette see a later resolve without
     * re-fetching.
     */
    val background: Int get() = pick(0xFFF8F0DF.toInt(), 0xFF15323B.toInt())
    val key: Int get() = pick(0xFFFFFDF7.toInt(), 0xFF1E4652.toInt())
    val keyEdge: Int get() = pick(0xFFE7DAC0.toInt(), 0xFF2C5D69.toInt())
    val ink: Int get() = pick(0xFF193F4B.toInt(), 0xFFF2E8D5.toInt())
    val faint: Int get() = pick(0xFF70521C.toInt(), 0xFFB9A889.toInt())
    val sage: Int get() = pick(0xFF287A74.toInt(), 0xFF5FB3AA.toInt())
    val actionKey: Int get() = pick(0xFFE8F3F4.toInt(), 0xFF1F5059.toInt())
    val recording: Int get() = pick(0xFFC7402F.toInt(), 0xFFD9584A.toInt())  // 录音红点
    val onSage: Int get() = 0xFFFFFFFF.toInt()  // 白字，深浅不变

    @Deprecated("用 background", ReplaceWith("background")) val paper get() = background
}
