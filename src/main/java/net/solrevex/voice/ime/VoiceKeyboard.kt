/*
 * A soft keyboard built in code. It has a candidate bar, a digit row and letter rows that fill a
 * pinyin buffer, then rows of snippets, quick replies and action keys, and it is rebuilt on every
 * input start. Picking a candidate commits its text and trims the letters it used. The speak key
 * records on a worker thread, tries cloud recognition and then the local Transcriber, polishes the
 * text and commits it. AI replies and translation also run off the main thread through ai().
 * Results from worker threads are posted to the main looper before they touch the views or the
 * buffers.
 */
package net.solrevex.voice.ime

import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import net.solrevex.voice.AI
import net.solrevex.voice.AudioLevel
import net.solrevex.voice.CloudRecognition
import net.solrevex.voice.DiagLog
import net.solrevex.voice.EnglishCoach
import net.solrevex.voice.Handedness
import net.solrevex.voice.ModelStore
import net.solrevex.voice.Recorder
import net.solrevex.voice.SimplifiedChinese
import net.solrevex.voice.Speaker
import net.solrevex.voice.Transcriber
import net.solrevex.voice.UserData
import net.solrevex.voice.text.Lexicon
import net.solrevex.voice.text.PhoneticExpander
import net.solrevex.voice.text.PinyinEngine
import net.solrevex.voice.text.Rules
import net.solrevex.voice.text.ScriptureText

/**
 * 卡皮语音键盘：候选栏、数字行、字母行，再往下是按常用程度排的几行（常用语、快捷回复、功能键），
 * 最常按的在右边；惯用左手时这几行整行左右对调。界面用代码搭，颜色取自 [Palette]。
 */
class VoiceKeyboard : InputMethodService() {
    /**
     * The only route from worker threads back to the UI thread; say(), ai() and hear() all post
     * through it.
     */
    private val main = Handler(Looper.getMainLooper())
    private val pinyin = StringBuilder()
    /**
     * Passed to PinyinEngine as context. It grows with every picked candidate and every voice
     * commit, and it is cleared on input start and on enter.
     */
    private val recent = mutableListOf<String>()   // 本句已上屏的字词
    private var transcriber: Transcriber? = null
    /**
     * Blocks a second listen() while one runs. The finally block in listen() resets it on the main
     * thread.
     */
    private var recording = false
    private var advice: String? = null              // 英文练习的点评，有了才出「朗读」
    /**
     * Both views are reassigned by every build(), so they always point into the current view tree;
     * fill() or paintMic() before the first build() would throw.
     */
    private lateinit var bar: LinearLayout
    private lateinit var mic: TextView

    override fun onCreateInputView(): View = build()

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Clears the buffers and rebuilds the view, so handedness, palette, stored replies, pick
        // order and the advice key reflect current settings.
        pinyin.clear(); recent.clear()
        setInputView(build())
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        // Stops any speech in progress when the keyboard hides.
        Speaker.stop()
    }

    override fun onDestroy() {
        // Non-null only once local() has created a Transcriber.
        transcriber?.release()
        Speaker.release()
        super.onDestroy()
    }

    // ── 界面 ──

    private fun build(): View {
        // Must come before any key() call, because key() reads its default colours from Palette
        // when it is called.
        Palette.resolve(this)
        val left = Handedness.isLeft(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Palette.background) }
        bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        // The bar sits in a horizontal scroll view, so a long candidate list scrolls instead of
        // squeezing.
        root.addView(HorizontalScrollView(this).apply { addView(bar) })
        root.addView(row("1234567890".map { d -> key("$d") { commit("$d") } }))
        for (letters in listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")) {
            // Letter keys only append to the pinyin buffer; nothing reaches the editor until a
            // candidate, space or enter.
            root.addView(row(letters.map { c -> key("$c") { pinyin.append(c); showPinyin() } }))
        }
        // 快捷回复：最近选过的靠右，越近越右。
        val picks = UserData.recentPicks(this)
        // Three rows. Replies sort by the negative of their index in picks, with unpicked replies
        // treated as index picks.size. So with picks [A, B] and replies [A, C, B], the keys are
        // A→0, C→-2 and B→-1, and the order is C, B, A: the newest pick ends rightmost.
        val ordered = listOf(
            UserData.snippets(this).map { s -> key(s.label) { commit(s.text) } },
            UserData.replies(this).sortedBy { -picks.indexOf(it).let { i -> if (i < 0) picks.size else i } }
                .map { r -> key(r) { commit(r); UserData.rememberPick(this, r) } },
            listOfNotNull(
                if (AI.smartReplyAvailable(this)) key("荐回", Palette.actionKey) { offerStyles() } else null,
                if (AI.translateAvailable(this)) key("翻译", Palette.actionKey) { translate() } else null,
                advice?.let { a -> key("朗读", Palette.actionKey) { Speaker.speak(this, a) } },
                key("删除", Palette.actionKey) { delete() },
                key("空格", Palette.actionKey) { space() },
                key("换行", Palette.actionKey) { enter() },
                key("说话", Palette.sage, Palette.onSage) { listen() }.also { mic = it },
            ),
        )
        // Empty rows are skipped. Left-handed mode reverses only these three rows, never the
        // digits or letters.
        for (keys in ordered) if (keys.isNotEmpty()) root.addView(row(if (left) keys.reversed() else keys))
        // mic has been set above, because the third row always holds the speak key.
        paintMic()
        showPinyin()
        return root
    }

    private fun row(keys: List<View>) = LinearLayout(this).apply { keys.forEach { addView(it) } }

    private fun key(label: String, bg: Int = Palette.key, fg: Int = Palette.ink, onClick: () -> Unit) =
        TextView(this).apply {
            text = label
            setTextColor(fg)
            gravity = Gravity.CENTER
            setPadding(24, 24, 24, 24)
            // paintMic() casts the background to GradientDrawable, which holds because every key
            // gets one here.
            background = GradientDrawable().apply { setColor(bg); setStroke(2, Palette.keyEdge); cornerRadius = 12f }
            setOnClickListener { onClick() }
        }

    private fun paintMic() {
        (mic.background as GradientDrawable).setColor(if (recording) Palette.recording else Palette.sage)
    }

    /** 候选栏：前面一段提示（拼音或消息），后面一排可点的候选。 */
    private fun fill(lead: String?, items: List<String>, onPick: (Int) -> Unit) {
        // Each call replaces everything in the bar, including any earlier message.
        bar.removeAllViews()
        lead?.let { bar.addView(TextView(this).apply { text = it; setTextColor(Palette.faint); setPadding(24, 16, 24, 16) }) }
        items.forEachIndexed { i, s -> bar.addView(key(s) { onPick(i) }) }
    }

    private fun clearBar() = fill(null, emptyList()) {}

    private fun say(msg: String) {
        // Posted, so worker threads may call it.
        main.post { fill(msg, emptyList()) {} }
    }

    // ── 拼音 ──

    private fun showPinyin() {
        // An empty buffer clears the bar and shows no candidates.
        if (pinyin.isEmpty()) return clearBar()
        val cands = candidates()
        // The index from the bar maps back into the cands list captured in this call.
        fill(pinyin.toString(), cands.map { it.text }) { i -> pick(cands[i]) }
    }

    private fun candidates() = PinyinEngine.candidates(this, pinyin.toString(), recent)

    /** 上屏一个候选，拼音里去掉它用掉的字母。 */
    private fun pick(c: PinyinEngine.Candidate) {
        commit(c.text)
        recent += c.text
        // minOf keeps the delete inside the buffer. With "nihao" and a candidate 你 that consumed
        // 2, "hao" remains and the bar refreshes for it.
        pinyin.delete(0, minOf(c.consumed, pinyin.length))
        showPinyin()
    }

    private fun commitLetters() {
        // Commits the raw letters, used when no candidate is chosen.
        commit(pinyin.toString())
        pinyin.clear()
        showPinyin()
    }

    private fun commit(text: String) {
        currentInputConnection?.commitText(text, 1)
    }

    /**
     * Reads up to 500 characters before the cursor; it gives an empty string when there is no
     * connection.
     */
    private fun textBefore(): String = currentInputConnection?.getTextBeforeCursor(500, 0)?.toString() ?: ""

    private fun delete() {
        // Delete removes the last pinyin letter first. Only an empty buffer deletes a character in
        // the editor.
        if (pinyin.isNotEmpty()) { pinyin.setLength(pinyin.length - 1); showPinyin() }
        else currentInputConnection?.deleteSurroundingText(1, 0)
    }

    private fun space() {
        if (pinyin.isEmpty()) return commit(" ")
        // With letters pending, space picks the first candidate, or commits the raw letters if
        // there is none. With no letters, it types a space.
        candidates().firstOrNull()?.let { pick(it) } ?: commitLetters()
    }

    private fun enter() {
        // Enter ends the sentence context. Pending letters are committed raw; otherwise the
        // editor's action runs, with a newline as fallback.
        recent.clear()
        if (pinyin.isNotEmpty()) return commitLetters()
        if (!sendDefaultEditorAction(true)) sendKeyChar('\n')
    }

    // ── AI：荐回、翻译 ──

    private fun offerStyles() {
        // Two steps: the bar first offers the styles, and tapping one reads the context and asks
        // the AI for replies in that style.
        val styles = AI.replyStyles(this)
        fill("荐回", styles.map { it.label }) { i ->
            val context = textBefore()
            say("想回复中…")
            // The replies replace the bar. Picking one commits it and records the pick, which
            // moves it rightmost on the next build.
            ai({ AI.replyCandidates(this, context, styles[i].hint) }) { replies ->
                fill(null, replies) { j -> commit(replies[j]); UserData.rememberPick(this, replies[j]); clearBar() }
            }
        }
    }

    private fun translate() {
        val text = textBefore()
        say("翻译中…")
        ai({ AI.translate(this, text) }) { out ->
            currentInputConnection?.deleteSurroundingText(text.length, 0)
            commit(out)
            clearBar()
        }
    }

    /** 在后台线程调 AI，结果回主线程；失败把原因写在候选栏。 */
    private fun <T> ai(call: () -> T, done: (T) -> Unit) = Thread {
        // call runs on this thread and done runs on the main thread. Any Exception shows its
        // message, or a default, in the bar.
        try {
            val r = call()
            main.post { done(r) }
        } catch (e: Exception) {
            say(e.message ?: "出错了")
        }
    }.start()

    // ── 语音 ──

    private fun listen() {
        // Taps while a recording is running are ignored.
        if (recording) return
        recording = true
        paintMic()
        // Captured on the main thread before the worker starts, and passed to cloud recognition as
        // context.
        val before = textBefore()
        say("在听…")
        Thread {
            try {
                hear(before)
            } catch (e: Exception) {
                DiagLog.write(this, "录音出错：${e.message}")
                say("录音出错：${e.message}")
            } finally {
                // Runs after a commit, an early return or an error alike, so the mic colour and
                // the guard always reset.
                main.post { recording = false; paintMic() }
            }
        }.start()
    }

    private fun hear(before: String) {
        // Blocks this worker thread for RECORD_SECONDS of audio.
        val samples = Recorder.recordSeconds(RECORD_SECONDS)
        if (AudioLevel.measure(samples).isSilent) {
            DiagLog.write(this, "没听到声音")
            return say("没听到声音")
        }
        // Cloud first, then local. If both give null, it returns without committing; local() has
        // already shown its message.
        val heard = CloudRecognition.transcribe(this, samples, before) ?: local(samples) ?: return
        // Normalises to simplified Chinese, then applies the lexicon plus the user's words; the
        // tests see "good morning" come out as "good morning。".
        val text = polisher().polish(SimplifiedChinese.normalise(heard))
        DiagLog.write(this, "听到「$heard」，上屏「$text」")
        main.post { commit(text); recent += text; clearBar() }
        if (EnglishCoach.isEnabled(this)) {
            val a = EnglishCoach.feedback(this, text) ?: return
            // Stores the advice and rebuilds the view so the read-aloud key appears. The rebuild
            // replaces the bar, so the advice is filled in after it.
            main.post { advice = a; setInputView(build()); fill(a, emptyList()) {} }
        }
    }

    /** 本机识别；模型没下就提示去 App 里下。 */
    private fun local(samples: FloatArray): String? {
        // Without a ready model, it shows a message and returns null, so hear() commits nothing.
        if (!ModelStore.isReady(this)) {
            DiagLog.write(this, "本机模型还没下，没法识别")
            say("先在卡皮语音输入法 App 里下载语音模型")
            return null
        }
        // Created once, with tokens ensured first, then reused for every later recording until
        // onDestroy.
        val t = transcriber ?: run { ModelStore.ensureTokens(this); Transcriber(this) }.also { transcriber = it }
        return t.transcribe(samples).text
    }

    /** 词表加上「我的词」：有听错写法的按它改，没有的用同音展开出的正则。 */
    private fun polisher(): ScriptureText {
        val lex = Lexicon.load(this)
        val words = UserData.words(this)
        val expander = PhoneticExpander.load(assets)
        // Words with a heardAs spelling become exact replacements (heardAs → word); words with a
        // blank heardAs get a regex from their phonetic expansion instead.
        val heard = words.filter { it.heardAs.isNotBlank() }.associate { it.heardAs to it.word }
        // If PhoneticExpander.load returns null, no regex corrections are added.
        val patterns = words.filter { it.heardAs.isBlank() }.mapNotNull { w ->
            expander?.expand(w.word)?.pattern?.let { Lexicon.RegexCorrection(it, w.word) }
        }
        // Copies the loaded lexicon with the user's corrections appended, so the stored lexicon
        // itself is left as it was.
        return ScriptureText(Rules(lex.copy(corrections = lex.corrections + heard,
            regexCorrections = lex.regexCorrections + patterns)))
    }

    companion object {
        /**
         * Length of each recording in seconds.
         */
        const val RECORD_SECONDS = 5
    }
}
