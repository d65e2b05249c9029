/*
 * Downloads a fixed speech-model file into app-private storage, verifies it, and copies a tokens
 * asset next to it. download tries each mirror in order. For each one, fetch streams the response
 * into a ".part" file, appending when the server answers a Range request with 206. The part file's
 * length and SHA-256 are then checked before it is renamed to the final name. isReady only checks
 * that the final file exists with the exact length, while downloadedBytes reads the part file so a
 * UI can show progress of an interrupted transfer.
 */
package net.solrevex.voice

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * SenseVoice 模型文件的落地与校验。模型体积 ~228MB、不能进 APK，运行时从镜像拉到
 * filesDir（多镜像兜底：一个不通时切下一个）；sha256 校验防中间层篡改；tokens
 * 从 assets 拷贝到文件系统。
 */
object ModelStore {
    private const val TAG = "ModelStore"

    private const val MODEL = "model.int8.onnx"
    private const val TOKENS = "tokens.txt"

    /**
     * The exact byte count that isReady and download compare against; it is also the total passed
     * to every progress callback, since fetch never reads a length from the response.
     */
    private const val EXPECTED_SIZE = 239233841L
    private const val EXPECTED_SHA256 =
        "c71f0ce00bec95b07744e116345e33d8cbbe08cef896382cf907bf4b51a2cd51"

    /** 按顺序尝试（含一个国内镜像的同路径直链）。 */
    private val MIRRORS = listOf(
        "https://hf-mirror.com/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/$MODEL",
        "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-2024-07-17/resolve/main/$MODEL",
    )

    /**
     * mkdirs runs on every path lookup, so callers never need to create the directory first; its
     * result is ignored when the directory already exists.
     */
    private fun dir(ctx: Context): File = File(ctx.filesDir, "model").apply { mkdirs() }

    fun modelFile(ctx: Context): File = File(dir(ctx), MODEL)
    private fun partFile(ctx: Context): File = File(dir(ctx), "$MODEL.part")
    fun tokensFile(ctx: Context): File = File(dir(ctx), TOKENS)

    /** 模型齐备（存在 + 大小对）——识别器能否加载的判据。 */
    fun isReady(ctx: Context): Boolean =
        modelFile(ctx).let { it.isFile && it.length() == EXPECTED_SIZE }

    /**
     * Lets callers turn downloadedBytes into a progress fraction without needing a context.
     */
    val totalBytes: Long get() = EXPECTED_SIZE

    /** 已下载量（UI 进度用）。 */
    fun downloadedBytes(ctx: Context): Long = partFile(ctx).let { if (it.isFile) it.length() else 0L }

    sealed interface Outcome {
        object Done : Outcome
        data class Failed(val why: String) : Outcome
    }

    /**
     * 下载 + 校验 + 就位 + 拷 tokens。阻塞调用（调用方 IO 线程）。
     * 镜像逐个尝试；单个失败不致命，最后一个失败才上报。
     */
    fun download(ctx: Context, onProgress: (done: Long, total: Long) -> Unit): Outcome {
        // An already-complete model returns Done with no network or hashing, and tokens are not
        // recopied here; ensureTokens covers that case.
        if (isReady(ctx)) return Outcome.Done
        val tmp = partFile(ctx)
        // Only the reason from the most recently failed mirror survives and is reported when every
        // mirror fails.
        var lastErr = "未知错误"
        for (url in MIRRORS) {
            try {
                fetch(url, tmp, onProgress)
                // A wrong length deletes the part file, so the next mirror starts from byte zero
                // instead of resuming after bad bytes.
                if (tmp.length() != EXPECTED_SIZE) {
                    lastErr = "大小对不上（${tmp.length()} ≠ $EXPECTED_SIZE）"
                    tmp.delete()
                    continue
                }
                val sha = sha256(tmp)
                if (!sha.equals(EXPECTED_SHA256, ignoreCase = true)) {
                    tmp.delete()
                    lastErr = "校验不通过（可能被网络中间层改过）"
                    continue
                }
                val target = modelFile(ctx)
                // Any previous model file is removed first so the rename does not have to replace
                // an existing file.
                target.delete()
                if (!tmp.renameTo(target)) {
                    lastErr = "无法保存到 ${target.path}"
                    continue
                }
                copyTokens(ctx)
                Log.i(TAG, "模型就位：${target.length()} 字节")
                return Outcome.Done
            } catch (e: Exception) {
                // Timeouts, status errors and I/O failures keep the part file, so the next
                // mirror's fetch sends a Range request starting at its current length.
                lastErr = e.message ?: e.javaClass.simpleName
                Log.w(TAG, "镜像失败 $url：$lastErr")
                // 继续试下一个镜像；.part 保留以续传
            }
        }
        return Outcome.Failed(lastErr)
    }

    /**
     * Resumes from the existing part length. A 206 appends after it, while a plain 200 means the
     * server ignored the Range, so done is reset and the file is overwritten from the start. Any
     * other status throws before the file is opened.
     */
    private fun fetch(url: String, part: File, onProgress: (Long, Long) -> Unit) {
        var done = if (part.isFile) part.length() else 0L
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 30_000
            instanceFollowRedirects = true
            if (done > 0) setRequestProperty("Range", "bytes=$done-")
        }
        try {
            val code = conn.responseCode
            val resume = code == 206
            if (code != 200 && !resume) throw IllegalStateException("HTTP $code")
            if (!resume) done = 0L
            // 206 续传时追加写，200 时从头覆盖
            conn.inputStream.use { input ->
                FileOutputStream(part, resume).use { out ->
                    val buf = ByteArray(65_536)
                    var since = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        since += n
                        // Progress fires about once per 512 KiB (524,288 bytes) of new data rather
                        // than on every 64 KiB read, so a full download of EXPECTED_SIZE bytes
                        // gives about 456 calls. The call after the loop reports the exact final
                        // count.
                        if (since >= 512 * 1024) {
                            onProgress(done, EXPECTED_SIZE)
                            since = 0
                        }
                    }
                    out.flush()
                }
            }
            onProgress(done, EXPECTED_SIZE)
        } finally {
            // Runs even when the status check throws, so the connection is released on every path.
            conn.disconnect()
        }
    }

    private fun copyTokens(ctx: Context) {
        ctx.assets.open(TOKENS).use { i -> tokensFile(ctx).outputStream().use { o -> i.copyTo(o) } }
    }

    /** tokens 确保到位（模型就位后调）。 */
    fun ensureTokens(ctx: Context) {
        // Copies only when the file is missing, and failures are swallowed so a missing asset does
        // not throw to the caller.
        if (!tokensFile(ctx).isFile) runCatching { copyTokens(ctx) }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s ->
            val buf = ByteArray(65_536)
            while (true) { val n = s.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters that download
        // compares case-insensitively.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
