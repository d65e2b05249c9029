// Part of the stand-ins (see StandInServer and com.k2fsa.sherpa.onnx): recognition handed on to
// Debian's pocketsphinx_continuous with its English model (pocketsphinx-en-us).
package standin

import java.io.File

object Pocketsphinx {
    /** English speech in a 16 kHz mono 16-bit WAV → its text. */
    fun recognise(wav: ByteArray): String {
        val f = File.createTempFile("standin-", ".wav")
        try {
            f.writeBytes(wav)
            val p = ProcessBuilder("pocketsphinx_continuous", "-infile", f.path, "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor()
            return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
        } finally {
            f.delete()
        }
    }
}
