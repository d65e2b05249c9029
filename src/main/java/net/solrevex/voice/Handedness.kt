/*
 * Stores the left-hand choice as a marker file in filesDir: present means left, absent means
 * right; write and delete errors are swallowed.
 */
package net.solrevex.voice

import android.content.Context
import java.io.File

/**
 * 左右手开关。标记文件在就是左手，默认右手。
 */
object Handedness {
    private const val FLAG = "left-handed"

    private fun flagFile(ctx: Context) = File(ctx.filesDir, FLAG)

    fun isLeft(ctx: Context): Boolean = flagFile(ctx).exists()

    fun setLeft(ctx: Context, on: Boolean) {
        try {
            if (on) flagFile(ctx).writeText("1") else flagFile(ctx).delete()
        } catch (_: Throwable) {
        }
    }
}
