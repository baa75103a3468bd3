package com.talsatix.desktop.transcribe.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.LongBuffer

/**
 * Merged Whisper decoder with KV cache.
 *
 * The merged decoder takes two short-lived inputs:
 *   - `input_ids`       — the token(s) to run: the full prefix on the
 *                         first step, then exactly the one token just emitted.
 *   - `use_cache_branch`— boolean gate; false on the first step, true
 *                         afterwards.
 *
 * State that persists across steps is the `past_key_values.*` tensors:
 *
 *   - The first step's outputs provide every past entry, including the
 *     `encoder` cross-attention cache.
 *   - On later steps the `encoder` entries are re-fed unchanged, and only the
 *     `decoder` entries are taken from the new outputs, matched by position.
 */
internal class MergedDecoder(
    private val env: OrtEnvironment,
    private val s: OrtSession,
    private val heads: Int,
    private val headDim: Int,
) {
    private val pastNames: List<String> =
        s.inputNames.filter { it.startsWith("past_key_values.") }
    private val vocab: Int =
        (s.outputInfo["logits"]!!.info as TensorInfo).shape.last().toInt()

    /**
     * @param encoderOut output of the encoder session
     * @param prefix tokens fed on the first step
     * @param maxNew generation cap after [prefix]
     * @param pick logits of the last position -> next id; also receives the
     *        tokens generated so far
     * @param eos end-of-transcript token id
     * @return tokens generated after [prefix], including [eos] if it was emitted
     */
    fun run(
        encoderOut: OnnxTensor,
        prefix: LongArray,
        maxNew: Int,
        pick: (FloatArray, List<Long>) -> Long,
        eos: Long,
    ): List<Long> {
        val gen = ArrayList<Long>()
        var past = HashMap<String, OnnxTensor>()
        // Holds only the zero-length placeholders; output tensors are freed by closing the Result
        // that owns them.
        val toClose = mutableListOf<OnnxTensor>()
        // The first result and the latest cached result own the tensors that
        // `past` borrows; both are closed at the end.
        var first: OrtSession.Result? = null
        // Step 0's result stays in `first` until the end because its encoder entries are re-fed on
        // every later step; `prev` is the latest cached step, whose decoder entries `past`
        // borrows.
        var prev: OrtSession.Result? = null
        try {
            // Placeholder cache for the first step: empty past sequence of
            // shape [1, heads, 0, headDim].
            for (n in pastNames) {
                val dummy = OnnxTensor.createTensor(
                    env,
                    directFloats(0),
                    longArrayOf(1, heads.toLong(), 0, headDim.toLong()),
                )
                toClose.add(dummy)
                past[n] = dummy
            }

            var ids = prefix
            // With maxNew <= 0 the session never runs and an empty list is returned.
            for (step in 0 until maxNew) {
                val useCache = step > 0
                val inputs = HashMap<String, OnnxTensor>()
                val idT = OnnxTensor.createTensor(
                    env, LongBuffer.wrap(ids), longArrayOf(1, ids.size.toLong()),
                )
                val ucT = OnnxTensor.createTensor(env, booleanArrayOf(useCache))
                inputs["input_ids"] = idT
                // encoderOut is borrowed from the caller and never closed here.
                inputs["encoder_hidden_states"] = encoderOut
                inputs["use_cache_branch"] = ucT
                inputs.putAll(past)

                val res = s.run(inputs)
                idT.close(); ucT.close()

                // logits is output[0]; `present.*` outputs follow in the same
                // order as `past.*` inputs.
                val logitsT = res[0] as OnnxTensor
                // Logits are [1, seq, vocab]; seq is the prefix length on step 0 and 1 afterwards,
                // so a 4-token prefix reads from offset 3 * vocab. Copying into `last` keeps the
                // values usable after res is closed.
                val seq = logitsT.info.shape[1].toInt()
                val lb = logitsT.floatBuffer
                val last = FloatArray(vocab)
                lb.position((seq - 1) * vocab); lb.get(last, 0, vocab); lb.rewind()

                val np = HashMap<String, OnnxTensor>()
                for ((j, n) in pastNames.withIndex()) {
                    // Once cached, encoder entries are kept; everything else
                    // comes from this step's outputs.
                    np[n] = if (useCache) {
                        if (n.contains(".decoder.")) {
                            res[j + 1] as OnnxTensor
                        } else past[n]!!
                    } else {
                        res[j + 1] as OnnxTensor
                    }
                }
                // The previous cached result's decoder entries were just replaced in np, so
                // nothing refers to it any more; step 0's result is never closed inside the loop.
                if (first == null) first = res else prev?.close()
                prev = if (useCache) res else null
                past = np

                // pick sees only the earlier tokens; tok is appended afterwards, and eos is kept
                // in the result.
                val tok = pick(last, gen)
                gen.add(tok)
                if (tok == eos) break
                ids = longArrayOf(tok)
            }
        } finally {
            prev?.close()
            first?.close()
            for (t in toClose) t.close()
        }
        return gen
    }
}
