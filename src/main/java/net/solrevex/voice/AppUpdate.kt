/*
 * Fetches a hosted JSON manifest and compares its "android.build" number with the installed
 * version code. It returns a Release only when the manifest's build is newer. check calls
 * currentBuild for that comparison, and both swallow their failures, so a caller only ever sees a
 * Release or null.
 */
package net.solrevex.voice

import android.content.Context
import android.content.pm.PackageManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 发版通道。
 *
 * 去核对一个托管的清单文件：发版时把新版本号和下载地址写进它，
 * 检查时新于当前安装的版本就返回。
 */
object AppUpdate {

    private const val MANIFEST = "https://updates.example/dl/latest.json"

    data class Release(val build: Int, val notes: String, val url: String)

    /**
     * Reads the installed package's long version code and narrows it to Int. If the package lookup
     * fails it returns 0, so any manifest build above 0 then counts as newer.
     */
    fun currentBuild(ctx: Context): Int {
        return try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                .longVersionCode.toInt()
        } catch (_: PackageManager.NameNotFoundException) {
            0
        }
    }

    /** 有更新返回新版本，没有（或者没连上网）返回 null。 */
    fun check(ctx: Context): Release? {
        val raw = try {
            val c = URL(MANIFEST).openConnection() as HttpURLConnection
            c.connectTimeout = 8000
            c.readTimeout = 8000
            c.useCaches = false
            // Reading inside use closes the reader afterwards. Connection errors, timeouts and
            // HTTP error statuses all throw here and land in the catch below.
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (_: Exception) {
            return null  // 离线或服务器出错时不提示
        }

        return try {
            val a = JSONObject(raw).getJSONObject("android")
            val build = a.getInt("build")
            // The comparison is strict, so a manifest build equal to the installed one, e.g. 120
            // against 120, gives null. A missing "notes" becomes an empty string, and a missing
            // "url" falls back to the fixed site.
            if (build > currentBuild(ctx)) {
                Release(build, a.optString("notes", ""),
                        a.optString("url", "https://updates.example/"))
            } else null
        } catch (_: Exception) {
            null
        }
    }
}
