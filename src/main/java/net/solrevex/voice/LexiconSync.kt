/*
 * Keeps three word-list JSON documents current: fetchAll asks each target in turn, sending the
 * last stored version as since, and writes a 200 body to its ota-<name>.json cache only if every
 * required top-level key is present. Versions and the app's versionName stamp share the
 * lexicon-sync preferences. dropCacheIfUpgraded wipes the caches and the versions when versionName
 * changes, and MainActivity calls it before starting a fetch. cachedOrAsset is the read side,
 * preferring a non-empty cache file and otherwise reading the bundled asset with the same name.
 */
package net.solrevex.voice

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 从线上拉三份词表 JSON，校验完整才存进 filesDir/ota-*.json 当缓存。
 *
 * 读的时候缓存在就用它，没有就用 assets 里自带的那份。
 * 拉不到或格式不对，手里那份原样保留，不把能用的换成坏的。
 */
object LexiconSync {

    private const val BASE = "https://wordlist-host.example"

    /** 一份词表：名字、地址、返回里必须有的字段。 */
    private data class Target(val name: String, val url: String, val required: List<String>)

    /**
     * Each name picks the cache file ota-<name>.json, the bundled asset <name>.json and the
     * v-<name> version key, so these three must stay in step.
     */
    private val TARGETS = listOf(
        Target("lexicon", "$BASE/api/lexicon", listOf("corrections", "books")),
        Target("phonetics", "$BASE/api/phonetics", listOf("groups", "commonWords")),
        Target("pinyin", "$BASE/api/pinyin", listOf("syllables", "chars", "words")),
    )

    private fun cacheFile(ctx: Context, name: String) = File(ctx.filesDir, "ota-$name.json")
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("lexicon-sync", Context.MODE_PRIVATE)

    /**
     * Updated carries the names whose cache was rewritten; Failed carries a short reason text in
     * the form shown to the user.
     */
    sealed class Outcome {
        data class Updated(val names: List<String>) : Outcome()
        object AlreadyLatest : Outcome()
        data class Failed(val why: String) : Outcome()
    }

    /**
     * 安装包的 versionName 变了，就删掉 OTA 缓存并清掉记下的版本号，再记上新的 versionName。
     * 第一次（还没记过）只记版本，不删缓存。
     */
    fun dropCacheIfUpgraded(ctx: Context) {
        val code = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (_: Throwable) {
            return
        }
        // With a null versionName there is nothing to compare, so the stamp and caches are left
        // alone.
        if (code == null) return
        val stamped = prefs(ctx).getString("builtFor", null)
        if (stamped == code) return
        if (stamped != null) {
            TARGETS.forEach { cacheFile(ctx, it.name).delete() }
            // Clearing the whole preferences file also drops every v-<name>, so the next fetch of
            // each target omits since and asks for a full body.
            prefs(ctx).edit().clear().apply()
        }
        prefs(ctx).edit().putString("builtFor", code).apply()
    }

    /** 读线上缓存，没有就读内置 assets。调用方不用关心是哪份。 */
    fun cachedOrAsset(ctx: Context, name: String): String {
        val f = cacheFile(ctx, name)
        // A zero-length file counts as absent, so an empty cache falls back to the asset instead
        // of returning an empty string.
        if (f.exists() && f.length() > 0) {
            try {
                return f.readText()
            } catch (_: Throwable) {
                // 缓存读不出就当没有，改读 assets
            }
        }
        // Errors opening the asset are not caught here and reach the caller.
        return ctx.assets.open("$name.json").bufferedReader().use { it.readText() }
    }

    fun fetchAll(ctx: Context): Outcome {
        val updated = mutableListOf<String>()
        var lastFailure: String? = null
        // Targets are tried one after another, and a failure in one does not stop the rest.
        for (t in TARGETS) {
            when (val r = fetchOne(ctx, t)) {
                is Outcome.Updated -> updated += t.name
                is Outcome.AlreadyLatest -> Unit
                is Outcome.Failed -> lastFailure = r.why
            }
        }
        // Any update wins over failures: lexicon updated and pinyin failed gives
        // Updated([lexicon]) and the failure reason is dropped; with several failures only the
        // last reason is kept.
        return when {
            updated.isNotEmpty() -> Outcome.Updated(updated)
            lastFailure != null -> Outcome.Failed(lastFailure)
            else -> Outcome.AlreadyLatest
        }
    }

    private fun fetchOne(ctx: Context, t: Target): Outcome {
        return try {
            val key = "v-${t.name}"
            val since = prefs(ctx).getString(key, null)
            // With stored version v the request becomes url?since=v; the value is appended as
            // stored, without URL encoding.
            val url = if (since.isNullOrEmpty()) t.url else "${t.url}?since=$since"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 30000
            }
            try {
                when (conn.responseCode) {
                    // 304 means the server has nothing newer than since, so the cache and version
                    // stay as they are.
                    304 -> Outcome.AlreadyLatest
                    200 -> {
                        val body = conn.inputStream.bufferedReader().use { it.readText() }
                        // A body that is not a JSON object throws here and lands in the outer
                        // catch, reported as a connection failure with the exception class name;
                        // the cache is not touched.
                        val json = JSONObject(body)
                        val missing = t.required.filterNot { json.has(it) }
                        if (missing.isNotEmpty()) {
                            // 缺字段就不存，保留原来那份
                            Outcome.Failed("${t.name} 格式不对，已保留原来那份")
                        } else {
                            cacheFile(ctx, t.name).writeText(body)
                            // Whichever of the three version headers appears first is stored, for
                            // any target; with none of them, "unknown" is stored and sent as since
                            // next time.
                            val version = conn.getHeaderField("X-Lexicon-Version")
                                ?: conn.getHeaderField("X-Phonetics-Version")
                                ?: conn.getHeaderField("X-Pinyin-Version")
                                ?: "unknown"
                            prefs(ctx).edit().putString(key, version).apply()
                            Outcome.Updated(listOf(t.name))
                        }
                    }
                    else -> Outcome.Failed("${t.name} 服务端 ${conn.responseCode}")
                }
            } finally {
                // Runs after every response branch and after a thrown read, so an opened
                // connection is released in each case.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Outcome.Failed("${t.name} 连不上：${e.javaClass.simpleName}")
        }
    }
}
