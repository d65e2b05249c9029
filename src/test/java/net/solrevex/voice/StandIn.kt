package net.solrevex.voice

import java.io.File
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
}
