/*
 * Transcribes one audio window with ONNX Runtime. The samples become log-mel features, the encoder
 * session turns them into hidden states, and a greedy run of the merged decoder yields token ids.
 * The language is either given or taken from a one-step decoder run. pick applies the timestamp
 * rules to each chosen token. Timestamp tokens cut the buffered vocab bytes into timed segments.
 * Encoder output and input tensor are closed after every window.
 */
package com.talsatix.desktop.transcribe.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.FloatBuffer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The Whisper core: log-mel frontend + split encoder/decoder + greedy decode with the
 * merged decoder + segment assembly from timestamp tokens.
 */
internal class WhisperEngine(modelDir: File, threads: Int = 2) : WindowEngine {
    private val env = OrtEnvironment.getEnvironment()
    private val encSession = session(File(modelDir, WhisperFiles.ENCODER), threads)
    private val decSession = session(File(modelDir, WhisperFiles.DECODER), threads)
    private val dec = MergedDecoder(env, decSession, heads = 8, headDim = 64)
    private val mel = MelFilters()
    /**
     * Each character of a vocab key maps back through u2b to one byte, so a key of n characters
     * gives n bytes; a character missing from u2b makes the !! throw during construction.
     */
    private val tokenText: Map<Int, ByteArray> = run {
        val j = Json.parseToJsonElement(File(modelDir, WhisperFiles.VOCAB).readText()).jsonObject
        // GPT-2 byte-level BPE: printable bytes stand for themselves, the others for 256 + n
        val u2b = HashMap<Char, Int>()
        val bs = (33..126) + (161..172) + (174..255)
        var extra = 0
        for (b in 0 until 256) {
            // Bytes outside bs take consecutive code points from 256 upward, in ascending byte
            // order, so all 256 bytes get distinct characters.
            val c = if (bs.contains(b)) b.toChar() else (256 + extra++).toChar()
            u2b[c] = b
        }
        j.entries.associate { (k, v) ->
            v.jsonPrimitive.int to ByteArray(k.length) { u2b[k[it]]!!.toByte() }
        }
    }

    private fun session(file: File, threads: Int): OrtSession =
        env.createSession(
            file.path,
            OrtSession.SessionOptions().apply {
                setIntraOpNumThreads(threads)
                setInterOpNumThreads(1)
            },
        )

    /** Transcribe one ≤30 s window. A non-null [language] skips detection. */
    override fun transcribeWindow(
        chunk: FloatArray,
        language: Long?,
    ): WindowResult {
        val feats = mel.logMel(chunk)
        val ft = OnnxTensor.createTensor(env, FloatBuffer.wrap(feats), longArrayOf(1, 80, 3000))
        // The encoder output stays open until finally, because encHidden is read by both language
        // detection and the decoder run.
        val enc = encSession.run(mapOf("input_features" to ft))
        try {
            val encHidden = enc[0] as OnnxTensor
            val lang = language ?: detectLanguage(encHidden)

            val toks = dec.run(
                encHidden,
                longArrayOf(SOT, lang, TRANSCRIBE),
                maxNew = 224,
                pick = ::pick,
                eos = EOT,
            )
            val segments = ArrayList<Segment>()
            var last = 0.0
            var start = -1.0

            // assemble timestamp-delimited segments; byte-level BPE pieces buffer up so
            // multi-byte UTF-8 characters survive across tokens
            val buf = ByteArrayOutputStream()
            // A segment is kept only after a start timestamp is seen and the text is non-blank,
            // and the buffer empties either way, so text before the first timestamp is dropped.
            fun close(end: Double) {
                val text = String(buf.toByteArray()).trim()
                if (text.isNotEmpty() && start >= 0.0) {
                    segments.add(Segment(start, end, text))
                }
                buf.reset()
            }
            for (t in toks) {
                when {
                    t >= TS0 -> {
                        // Each timestamp step is 0.02 s, so token TS0 + 60 gives 1.2.
                        val ts = (t - TS0) * 0.02
                        // For ts 0.0, Hello, ts 1.2, ts 1.2, the segment (0.0, 1.2, Hello) is
                        // emitted and last becomes 1.2; the repeated 1.2 only resets start.
                        if (buf.size() > 0) {
                            close(ts)
                            last = ts
                        }
                        start = ts
                    }
                    // Ids from EOT up to TS0 add no text, and ids missing from the vocab are
                    // skipped.
                    t < EOT -> tokenText[t.toInt()]?.let { buf.write(it) }
                }
            }
            if (buf.size() > 0) {
                // Trailing text ends at 30 s or at the chunk's duration at 16000 samples per
                // second, whichever is shorter; 192000 samples gives 12.0.
                close(minOf(WINDOW_S.toDouble(), chunk.size / 16000.0))
                last = 0.0 // an unclosed segment ends at the window end; nothing counts as consumed
            }
            return WindowResult(segments, consumedS = last, language = lang)
        } finally {
            enc.close()
            ft.close()
        }
    }

    // ── language detection: argmax over language tokens at the first step ────

    private fun detectLanguage(enc: OnnxTensor): Long {
        var lang = LANG0
        // The callback writes the argmax language id into lang as a side effect, and an eos of -1
        // never equals the id it returns.
        dec.run(enc, longArrayOf(SOT), maxNew = 1, pick = {
                logits, _ ->
            var best = LANG0.toInt()
            for (id in LANG0.toInt()..LANG1.toInt()) if (logits[id] > logits[best]) best = id
            lang = best.toLong()
            lang
        }, eos = -1L)
        return lang
    }

    // ── timestamp logits rules ─

    internal fun pick(
        logits: FloatArray,
        gen: List<Long>,
    ): Long {
        // (a) always suppress the special tokens SOT..NO_TIMESTAMPS
        for (i in SOT.toInt() until TS0.toInt()) logits[i] = Float.NEGATIVE_INFINITY
        // (b) timestamp rules
        fun isTs(t: Long) = t >= TS0
        val lastIsTs = gen.isNotEmpty() && isTs(gen.last())
        // With fewer than two tokens, penIsTs is true, so a lone leading timestamp counts like a
        // pair.
        val penIsTs = gen.size < 2 || isTs(gen[gen.size - 2])
        if (gen.isEmpty()) {
            for (i in 0 until TS0.toInt()) logits[i] = Float.NEGATIVE_INFINITY // first token timestamp
        }
        if (lastIsTs) {
            if (penIsTs) {
                for (i in TS0.toInt()..logits.lastIndex) logits[i] = Float.NEGATIVE_INFINITY // 2×ts: next must text/EOT
            } else {
                for (i in 0 until EOT.toInt()) logits[i] = Float.NEGATIVE_INFINITY // ts…text: must close or EOT
            }
        }
        // For gen = [ts], timestamps are already blocked, so together with this rule the second
        // token must be text.
        if (gen.isEmpty() || gen.size == 1) {
            logits[EOT.toInt()] = Float.NEGATIVE_INFINITY // no EOT in the first two steps
        }
        // greedy argmax
        var best = 0
        // The logits are changed in place, and on a tie the lowest id wins because only a strictly
        // larger logit replaces best.
        for (i in 1..logits.lastIndex) if (logits[i] > logits[best]) best = i
        return best.toLong()
    }

    override fun close() {
        // Each close has its own runCatching, so a failing encoder close still lets the decoder
        // close and no error propagates.
        runCatching { encSession.close() }
        runCatching { decSession.close() }
    }

    companion object {
        const val SOT = 50258L
        const val EOT = 50257L
        const val EN = 50259L
        const val TRANSCRIBE = 50359L
        const val NOTS = 50363L
        const val TS0 = 50364L
        const val LANG0 = 50259L
        const val LANG1 = 50357L
    }
}
