// Stand-in for the app's servers, which can't be reached here: the word-list host (LexiconSync),
// the release manifest (AppUpdate), the model mirrors (ModelStore) and the OpenAI-compatible AI
// service (AI, CloudRecognition). One small HTTP server on 127.0.0.1 serving files from a folder
// that its caller fills (a file there answers any path, the AI ones included); route() sends every
// https URL of the app to it.
// Chat is a plain stand-in (no model can be had): it answers with the last user message, echoed.
// Transcription hands the uploaded WAV to Debian's pocketsphinx_continuous.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class StandInServer(val root: File) {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
    }

    val requests: MutableList<Request> = CopyOnWriteArrayList()
    /** A status other than 200 makes the AI endpoints answer that status instead. */
    @Volatile var aiStatus = 200
    /** false: files are served whole with 200, as by a server that ignores Range. */
    @Volatile var ranges = true
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port get() = server.address.port

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    /** Sends the app's https URLs to this server (the factory is installed once per JVM). */
    fun route(): StandInServer {
        System.setProperty(PORT, port.toString())
        runCatching { URL.setURLStreamHandlerFactory { if (it == "https") Routed else null } }
        return this
    }

    private object Routed : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection =
            URL("http", "127.0.0.1", System.getProperty(PORT, "1").toInt(), u.file).openConnection()
    }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes()
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery
        requests += Request(ex.requestMethod, ex.requestURI.toString(),
            ex.requestHeaders.mapValues { it.value.joinToString(",") }.mapKeys { it.key.lowercase() }, body)
        val ai = path.endsWith("/chat/completions") || path.endsWith("/audio/transcriptions")
        when {
            ai && aiStatus != 200 -> send(ex, aiStatus, ByteArray(0))
            File(root, path).isFile -> file(ex, File(root, path))
            path.endsWith("/chat/completions") -> chat(ex, JSONObject(String(body, Charsets.UTF_8)))
            path.endsWith("/audio/transcriptions") ->
                send(ex, 200, JSONObject().put("text", Pocketsphinx.recognise(wavOf(body))).toString().toByteArray())
            path.startsWith("/api/") -> wordList(ex, path.removePrefix("/api/"), query)
            else -> file(ex, File(root, path))
        }
    }

    private fun chat(ex: HttpExchange, req: JSONObject) {
        val messages = req.getJSONArray("messages")
        val user = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }
            .first { it.getString("role") == "user" }.getString("content")
        val answer = JSONObject().put("choices", org.json.JSONArray()
            .put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", user))))
        send(ex, 200, answer.toString().toByteArray())
    }

    /** /api/<name>: root/api/<name>.json with its version from root/api/<name>.version. */
    private fun wordList(ex: HttpExchange, name: String, query: String?) {
        val json = File(root, "api/$name.json")
        if (!json.isFile) return send(ex, 404, ByteArray(0))
        val version = File(root, "api/$name.version").takeIf { it.isFile }?.readText()?.trim() ?: "1"
        if (query == "since=$version") return send(ex, 304, null)
        ex.responseHeaders.add("X-${name.replaceFirstChar { it.uppercase() }}-Version", version)
        send(ex, 200, json.readBytes())
    }

    /** A file under root, honouring "Range: bytes=N-" with 206. */
    private fun file(ex: HttpExchange, f: File) {
        if (!f.isFile) return send(ex, 404, ByteArray(0))
        val from = ex.requestHeaders.getFirst("Range")?.takeIf { ranges }?.removePrefix("bytes=")?.removeSuffix("-")?.toLongOrNull()
        val start = from?.coerceAtMost(f.length()) ?: 0L
        if (from != null) ex.responseHeaders.add("Content-Range", "bytes $start-${f.length() - 1}/${f.length()}")
        ex.sendResponseHeaders(if (from != null) 206 else 200, f.length() - start)
        f.inputStream().use { it.skip(start); it.copyTo(ex.responseBody) }
    }

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray?) {
        ex.sendResponseHeaders(code, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
        bytes?.let { ex.responseBody.write(it) }
    }

    /** The bytes of the multipart part named "file". */
    private fun wavOf(body: ByteArray): ByteArray {
        val s = String(body, Charsets.ISO_8859_1)
        val head = s.indexOf("name=\"file\"")
        val start = s.indexOf("\r\n\r\n", head) + 4
        val end = s.indexOf("\r\n--", start)
        return body.copyOfRange(start, end)
    }

    companion object {
        private const val PORT = "standin.port"
    }
}
