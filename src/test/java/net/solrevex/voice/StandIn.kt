package net.solrevex.voice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.RandomAccessFile
import org.junit.rules.ExternalResource
import standin.StandInServer

/** Starts the stand-in server for one test, sends the app's https URLs to it, and cleans up. */
class StandIn : ExternalResource() {
    private val root = File(System.getProperty("java.io.tmpdir"), "standin-${System.nanoTime()}")
    lateinit var server: StandInServer

    override fun before() {
        server = StandInServer(root).route()
    }

    override fun after() {
        server.stop()
        root.deleteRecursively()
    }

    fun serve(path: String, body: String) = file(path).apply { parentFile!!.mkdirs(); writeText(body) }

    fun file(path: String) = File(root, path)

    /** The bundled word lists, served as the given version. */
    fun wordLists(version: String) = listOf("lexicon", "phonetics", "pinyin").forEach {
        val ctx: Context = ApplicationProvider.getApplicationContext()
        serve("api/$it.json", ctx.assets.open("$it.json").bufferedReader().readText())
        serve("api/$it.version", version)
    }
}

/** A model file of the expected size in place, so that ModelStore.isReady holds. */
fun readyModel(ctx: Context) = RandomAccessFile(ModelStore.modelFile(ctx), "rw").use { it.setLength(ModelStore.totalBytes) }
