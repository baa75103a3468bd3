package com.talsatix.desktop.video

import com.talsatix.shared.video.CloseReason
import com.talsatix.shared.video.VideoControl
import com.talsatix.shared.video.VideoHost
import com.talsatix.shared.video.isYoutubeExternal
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * The desktop [VideoHost]: runs a video helper executable out-of-process and
 * talks to it over its stdin/stdout, one JSON object per line.
 *
 * The reader thread never touches host state directly — every line it reads is
 * `post`ed back onto the main worker, and every lifecycle decision (`current`,
 * close reasons) is taken there. Our own close suppresses the close callback.
 * A shutdown hook force-kills the running helper when this process exits.
 */
class DesktopVideoHost(
    private val helper: () -> File? = ::defaultHelper,
    /** Whether a display is available to show the helper's window on. */
    private val hasDisplay: () -> Boolean = ::defaultHasDisplay,
    /** The window title passed to the helper. */
    private val title: () -> String = { "TalsaTix video" },
    /** Opens a YouTube URL the page asked to open externally. */
    private val openExternal: (String) -> Boolean,
    /** Main-worker dispatch. Swing-backed by default. */
    private val post: (Runnable) -> Unit = { SwingUtilities.invokeLater(it) },
    private val log: (String) -> Unit = {},
    /** How long the process gets to prove itself before we give up on it. */
    private val helloTimeoutMs: Long = 5_000,
    private val closeGraceMs: Long = 2_000,
    // ---- seams ----
    private val command: (File, String, String, embedId: Long?) -> List<String> =
        { exe, url, t, emb -> listOf(exe.path, "--url", url, "--title", t) +
            (emb?.let { listOf("--embed", it.toString()) } ?: emptyList()) },
    /** The embed machinery. Null = the floating window only. */
    private val embed: VideoEmbed? = null,
    /** Our window's handle to embed into, or null. Re-checked on every spawn. */
    private val embedTarget: () -> Long? = { null },
    /** Follows the helper's reported fullscreen state. Called on the main worker. */
    private val onFull: (Boolean) -> Unit = {},
) : VideoHost {
    /** True once a helper run failed; the host then refuses further shows. */
    @Volatile var unavailable: Boolean = false
        private set

    /** Set once a helper rejected embedding: the embed target is not offered again. */
    @Volatile var embedOff: Boolean = false
        private set

    @Volatile
    private var current: Run? = null
    private val timers: ScheduledExecutorService by lazy {
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "oc-video-timer").apply { isDaemon = true }
        }
    }
    private val hook = lazy {
        Runtime.getRuntime().addShutdownHook(Thread { current?.kill() })
    }

    /** One helper process's life. [onMessage]/[onClosed] are swappable so a live
     *  window can be reused for a new page with a `navigate` instead of a respawn. */
    private class Run(
        var onMessage: (String) -> Unit,
        var onClosed: (CloseReason) -> Unit,
    ) {
        @Volatile var proc: Process? = null
        @Volatile var fallback: List<String>? = null
        @Volatile var hello = false
        @Volatile var closedLine = false
        @Volatile var byUs = false
        val finished = AtomicBoolean(false)
        private val lock = Any()

        /**
         * A run whose process has not started yet counts as alive, so a second show() during spawn
         * takes the warm path. Its navigate is dropped, because send() does nothing while proc is
         * null.
         */
        fun alive() = proc?.isAlive ?: true

        fun send(line: String) {
            // The main worker and the timer thread both write here. The lock keeps their lines
            // from interleaving on stdin.
            synchronized(lock) {
                proc?.let {
                    // Write failures are swallowed: a helper that has already exited leaves a
                    // broken pipe, and its exit is handled by the reader.
                    runCatching {
                        it.outputStream.write((line + "\n").toByteArray())
                        it.outputStream.flush()
                    }
                }
            }
        }

        fun kill() {
            proc?.destroyForcibly()
        }
    }

    override fun show(
        pageUrl: String,
        onMessage: (String) -> Unit,
        onClosed: (CloseReason) -> Unit,
    ): Boolean {
        // The warm path: navigate the live window instead of spawning a new one.
        current?.let { run ->
            if (run.alive()) {
                run.onMessage = onMessage
                run.onClosed = onClosed
                // The URL is JSON-encoded so a quote in it stays inside the string.
                run.send("""{"cmd":"navigate","url":""" +
                    Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(pageUrl)) + "}")
                // Outside embed mode the window floats: bring it to front.
                if (embed?.mode != EmbedMode.EMBED) run.send("""{"cmd":"focus"}""")
                return true
            }
        }
        // Once a run has failed, the host stays unavailable.
        if (unavailable || !hasDisplay()) return false

        // A missing helper file refuses the show without marking the host unavailable.
        val exe = helper()?.takeIf(File::isFile) ?: return false
        // Offer the embed target unless embedding was rejected before; keep a
        // plain command as fallback in case this helper rejects it.
        val attach = if (embedOff) null else embedTarget()
        val cmd = command(exe, pageUrl, title(), attach)
        val fb = attach?.let { command(exe, pageUrl, title(), null) }
        val run = Run(onMessage, onClosed).apply { fallback = fb }
        // Publish the run before the spawn, so a close() racing the spawn can find it and set
        // byUs.
        current = run
        // Registers the shutdown hook once, on the first spawn. It kills whichever run is current
        // at exit.
        hook.value

        // The helper's stderr is discarded.
        val thread = Thread({
            val proc = try {
                ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } catch (e: Exception) {
                return@Thread post { failed(run, "spawn failed") }
            }
            run.proc = proc
            // A close() that raced the spawn must still kill our process.
            if (run.byUs) proc.destroyForcibly()
            read(run, proc)
        }, "oc-video")
        thread.isDaemon = true
        thread.start()

        // No `hello` in time: kill the helper and report the host as failed.
        timers.schedule({
            // byUs covers our own close, and finished covers a run that already ended. Either way
            // the timeout is moot.
            if (!run.hello && !run.byUs && !run.finished.get()) {
                // Posted before the kill, so the reader's exit report comes after it.
                post { failed(run, "no hello") }
                run.kill()
            }
        }, helloTimeoutMs, TimeUnit.MILLISECONDS)
        return true
    }

    private fun read(run: Run, proc: Process) {
        try {
            val input = proc.inputStream
            var line: String?
            while (readLine(input).also { line = it } != null) {
                handle(run, line!!)
            }
        } catch (_: Exception) {
            // Stream closed: the exit code below speaks for it.
        }
        // An interrupted wait reports -1, which falls through to failure.
        val code = runCatching { proc.waitFor() }.getOrDefault(-1)
        // Exit code 5 before hello with a fallback means the embed was rejected:
        // drop the embed target and spawn again.
        val retry = run.fallback
        if (code == 5 && !run.hello && !run.byUs && retry != null) {
            embedOff = true
            run.fallback = null
            // With proc null, alive() reports true and kill()/send() are no-ops until the retry
            // process is set.
            run.proc = null
            val np = try {
                ProcessBuilder(retry).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            } catch (_: Exception) {
                return post { failed(run, "spawn failed") }
            }
            run.proc = np
            if (run.byUs) np.destroyForcibly() // close() beat the retry spawn
            return read(run, np) // the fallback is cleared, so this retries once at most
        }
        post {
            when {
                // Our own close: only clear the slot if it is still ours.
                run.byUs -> if (current === run) current = null
                run.closedLine -> finish(run, CloseReason.USER)
                // After a hello, a clean exit counts as a user close even without a closed line.
                run.hello && code == 0 -> finish(run, CloseReason.USER)
                else -> failed(run, "exit=$code")
            }
        }
    }

    private fun handle(run: Run, line: String) {
        val obj = runCatching {
            // Malformed or non-object lines are ignored. So are lines with an unknown or
            // non-string "t".
            Json.parseToJsonElement(line) as? JsonObject
        }.getOrNull() ?: return
        when (obj["t"].str()) {
            "hello" -> {
                run.hello = true
                // A death after this point is not an embed rejection.
                run.fallback = null
                val mode = helloMode(obj)
                post { if (current === run && !run.byUs) embed?.mode(mode) }
            }
            "page" -> {
                val m = obj["m"].str() ?: return
                post { if (current === run && !run.byUs) run.onMessage(m) }
            }
            "closed" -> {
                run.closedLine = true
                post { finish(run, CloseReason.USER) }
            }
            // Fullscreen change reported by the helper.
            "full" -> fullOn(obj)?.let { on -> post {
                if (current === run && !run.byUs) onFull(on)
            } }
            "open" -> obj["url"].str()?.takeIf { isYoutubeExternal(it) }?.let { url ->
                post { if (current === run) openExternal(url) }
            }
        }
    }

    /** Ends the current run exactly once, unless it was replaced or closed by us. */
    private fun finish(run: Run, reason: CloseReason) {
        // Both a "closed" line and the process exit post finish(). The compareAndSet below lets
        // only the first one through.
        if (current !== run || run.byUs) return
        if (!run.finished.compareAndSet(false, true)) return
        current = null
        embed?.reset()
        run.onClosed(reason)
    }

    private fun failed(run: Run, why: String) {
        if (current !== run || run.byUs) return
        if (!run.finished.compareAndSet(false, true)) return
        // This is the only place unavailable is set, and nothing clears it. Every later cold
        // show() returns false.
        unavailable = true
        log("video host unavailable $why")
        current = null
        embed?.reset()
        run.kill()
        run.onClosed(CloseReason.HOST_FAILED)
    }

    override fun close() {
        val run = current ?: return
        // Clearing current first makes finish() and failed() ignore this run. byUs then also
        // silences callbacks already posted for it.
        current = null
        embed?.reset()
        run.byUs = true
        // Ask politely, then force-kill after the grace period.
        run.send("""{"cmd":"close"}""")
        // The kill runs even if the helper honoured the close. Forcibly destroying an exited
        // process has no effect.
        timers.schedule({ run.kill() }, closeGraceMs, TimeUnit.MILLISECONDS)
    }

    /** Sends a control line to the current window, if any. */
    fun sendToCurrent(line: String) {
        current?.send(line)
    }

    // True from spawn onwards, even before hello. Controls sent before the process starts are
    // dropped.
    override val controls get() = current != null
    override fun control(c: VideoControl) { sendToCurrent(controlLine(c)) }

    private companion object {
        /** One line, capped. A line over the cap is discarded whole —
         *  truncating it could hand the protocol a half-message that still parses. */
        const val MAX_LINE = 1 shl 10

        /** Reads raw bytes so a multi-byte UTF-8 sequence is never split.
         *  Newline-terminated only: a partial line at end of stream is dropped. */
        fun readLine(input: InputStream): String? {
            val buf = ByteArrayOutputStream()
            var over = false
            while (true) {
                val b = input.read()
                if (b < 0) return null // EOF: the partial line is dropped
                if (b == '\n'.code) {
                    // The newline ends the skipped tail. Reading resumes cleanly with the next
                    // line.
                    if (over) { over = false; buf.reset(); continue } // end of an oversized line
                    return buf.toString("UTF-8")
                }
                // Past the cap: skip the rest of this line.
                if (buf.size() >= MAX_LINE) { over = true } else buf.write(b)
            }
        }

        /**
         * Only JSON strings count: a number or boolean yields null, so "m":5 is ignored.
         */
        private fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull
    }
}
