/*
 * Sends interleaved stereo float PCM at 48 kHz through an FFmpeg filter graph that adds the
 * SoundChain stages and changes tempo. With speed 1 and no stage set, input passes straight
 * through. process builds the graph lazily, pushes each chunk into the abuffer source and pulls
 * whatever the abuffersink has ready, so output chunks need not match input chunks. A change of
 * speed or chain drains the old graph before a new one is built. Arrays given to emit are reused,
 * so the callback must consume them before returning.
 */
package com.talsatix.desktop.audio.ffmpeg

import org.bytedeco.ffmpeg.avfilter.AVFilter
import org.bytedeco.ffmpeg.avfilter.AVFilterContext
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avfilter
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.javacpp.Pointer

internal class TempoStage {

    /**
     * 1 while bypassing, since no graph exists then.
     */
    val outSpeed: Float get() = if (graph != null) graphSpeed else 1f

    private var graph: AVFilterGraph? = null
    private var src: AVFilterContext? = null
    private var sink: AVFilterContext? = null
    private var graphSpeed = 1f
    private var graphChain = SoundChain()

    private var inFrame: AVFrame? = null
    private var outFrame: AVFrame? = null
    /**
     * Sample count used as pts in the source's 1/48000 time base; it restarts at 0 with each new
     * graph.
     */
    private var pts = 0L
    /**
     * Grows to the largest output frame seen and is reused for every emit.
     */
    private var buf = FloatArray(0)

    /**
     * Wraps a boost flag in a SoundChain with only boost set.
     */
    fun process(
        pcm: FloatArray,
        frames: Int,
        speed: Float,
        emit: (FloatArray, Int) -> Unit,
        boost: Boolean = false,
    ) = process(pcm, frames, speed, emit, SoundChain(boost = boost))

    fun process(pcm: FloatArray, frames: Int, speed: Float, emit: (FloatArray, Int) -> Unit, chain: SoundChain) {
        if (speed == 1f && !chain.any) {
            // Draining first sends the graph's buffered audio out ahead of the bypassed chunk.
            if (graph != null) drain(emit)
            emit(pcm, frames)
            return
        }
        if (graph != null && (speed != graphSpeed || chain != graphChain)) drain(emit)
        if (graph == null) build(speed, chain)
        push(pcm, frames)
        pull(emit)
    }

    fun drain(emit: (FloatArray, Int) -> Unit) {
        val src = src ?: return
        // A null frame marks end of stream, so filters that hold samples back, such as atempo,
        // release them; the graph is then freed and the next process builds a new one.
        avfilter.av_buffersrc_add_frame_flags(src, null, 0)
        pull(emit)
        free()
    }

    /**
     * Frees the graph without draining, so audio buffered inside it is lost.
     */
    fun reset() = free()

    fun close() {
        free()
        inFrame?.let { avutil.av_frame_free(it) }
        outFrame?.let { avutil.av_frame_free(it) }
        inFrame = null
        outFrame = null
    }

    private fun build(speed: Float, chain: SoundChain) {
        val g = avfilter.avfilter_graph_alloc() ?: throw DecodeException("avfilter_graph_alloc failed")
        // On any failure the partial graph is freed and the error rethrown; fields are set only
        // after config succeeds, so graph stays null.
        try {
            val bufSrc = avfilter.avfilter_get_by_name("abuffer") ?: throw DecodeException("no abuffer")
            val atempo = avfilter.avfilter_get_by_name("atempo") ?: throw DecodeException("no atempo")
            val aformat = avfilter.avfilter_get_by_name("aformat") ?: throw DecodeException("no aformat")
            val bufSink = avfilter.avfilter_get_by_name("abuffersink") ?: throw DecodeException("no abuffersink")
            val inArgs = "sample_rate=48000:sample_fmt=flt:channel_layout=stereo:time_base=1/48000"
            var prev = make(g, bufSrc, "in", inArgs)
            val first = prev

            fun stage(filter: String, name: String, args: String) {
                val f = avfilter.avfilter_get_by_name(filter) ?: throw DecodeException("no $filter")
                val c = make(g, f, name, args)
                link(prev, c)
                prev = c
            }

            // Graph order: abuffer, clear, even and boost stages, a limiter when any stage is on,
            // the atempo chain, then aformat and abuffersink.
            if (chain.clear) {
                stage("highpass", "clear0", CLEAR_HIGHPASS)
                stage("equalizer", "clear1", CLEAR_MUD)
                stage("equalizer", "clear2", CLEAR_PRESENCE)
            }
            if (chain.even) {
                stage("speechnorm", "even0", EVEN_ARGS)
            }
            if (chain.boost) {
                stage("acompressor", "boost0", "threshold=0.0631:ratio=3:attack=5:release=120:makeup=2")
            }
            if (chain.any) {
                stage("alimiter", "limit", if (chain.boost) LIMIT_BOOST else LIMIT_PLAIN)
            }
            // Example: speed 3 becomes atempo 2 then 1.5, and 0.3 becomes 0.5 then 0.6.
            if (speed != 1f) {
                for ((i, factor) in tempoFactors(speed).withIndex()) {
                    val t = make(g, atempo, "tempo$i", "tempo=$factor")
                    link(prev, t)
                    prev = t
                }
            }

            // Forces packed float stereo at 48 kHz, which pull relies on when it copies nb_samples
            // * 2 floats from data(0).
            val fmt = make(g, aformat, "fmt", "sample_fmts=flt:sample_rates=48000:channel_layouts=stereo")
            link(prev, fmt)
            val snk = make(g, bufSink, "out", null)
            link(fmt, snk)

            val r = avfilter.avfilter_graph_config(g, null)
            if (r < 0) throw DecodeException("avfilter_graph_config: ${avErr(r)}")
            graph = g
            src = first
            sink = snk
            graphSpeed = speed
            graphChain = chain
            pts = 0L
        } catch (t: Throwable) {
            avfilter.avfilter_graph_free(g)
            throw t
        }
    }

    private fun make(g: AVFilterGraph, f: AVFilter, name: String, args: String?): AVFilterContext {
        // Empty holder that avfilter_graph_create_filter fills with the new context.
        val ctx = AVFilterContext(null as Pointer?)
        val r = avfilter.avfilter_graph_create_filter(ctx, f, name, args, null, g)
        if (r < 0) throw DecodeException("avfilter $name: ${avErr(r)}")
        return ctx
    }

    private fun link(a: AVFilterContext, b: AVFilterContext) {
        val r = avfilter.avfilter_link(a, 0, b, 0)
        if (r < 0) throw DecodeException("avfilter_link: ${avErr(r)}")
    }

    private fun push(pcm: FloatArray, frames: Int) {
        val f = inFrame ?: avutil.av_frame_alloc().also { inFrame = it }
        avutil.av_frame_unref(f)
        // Sample count, format, rate and layout must be set before av_frame_get_buffer sizes the
        // buffer from them.
        f.nb_samples(frames)
        f.format(avutil.AV_SAMPLE_FMT_FLT)
        f.sample_rate(48000)
        avutil.av_channel_layout_default(f.ch_layout(), 2)
        val b = avutil.av_frame_get_buffer(f, 0)
        if (b < 0) throw DecodeException("av_frame_get_buffer: ${avErr(b)}")
        FloatPointer(f.data(0)).put(pcm, 0, frames * 2)
        f.pts(pts)
        pts += frames

        val r = avfilter.av_buffersrc_add_frame_flags(src, f, 0)
        // The unref happens before the error check, so the reused frame keeps no reference either
        // way.
        avutil.av_frame_unref(f)
        if (r < 0) throw DecodeException("av_buffersrc_add_frame: ${avErr(r)}")
    }

    private fun pull(emit: (FloatArray, Int) -> Unit) {
        val o = outFrame ?: avutil.av_frame_alloc().also { outFrame = it }
        // Stops when the sink returns an error code, as when it needs more input or has reached
        // end of stream after drain.
        while (avfilter.av_buffersink_get_frame(sink, o) >= 0) {
            val n = o.nb_samples()
            if (n > 0) {
                val need = n * 2
                if (buf.size < need) buf = FloatArray(need)
                FloatPointer(o.data(0)).get(buf, 0, need)
                avutil.av_frame_unref(o)
                emit(buf, n)
            } else {
                avutil.av_frame_unref(o)
            }
        }
    }

    private fun free() {
        val g = graph ?: return
        // Freeing the graph frees its filter contexts, so src and sink are cleared with it.
        avfilter.avfilter_graph_free(g)
        graph = null
        src = null
        sink = null
    }
}

// Argumentos de filtros de ffmpeg.
const val CLEAR_HIGHPASS = "f=90:p=2"
const val CLEAR_MUD = "f=300:t=q:w=1:g=-2"
const val CLEAR_PRESENCE = "f=3000:t=q:w=1:g=4"
const val EVEN_ARGS = "p=0.7:e=4:c=2:t=0.02:r=0.0005:f=0.001:l=1"
const val LIMIT_BOOST = "limit=0.95"
/**
 * Used when boost is off; it adds the level option to LIMIT_BOOST's limit.
 */
const val LIMIT_PLAIN = "limit=0.95:level=0"

// Splits a speed into a chain of atempo factors, each kept within 0.5..2.0.
fun tempoFactors(speed: Float): List<Float> {
    // Example: 1.25 gives [1.25], and 5 gives [2, 2, 1.25].
    val factors = ArrayList<Float>()
    var s = speed
    while (s > 2f) {
        factors.add(2f)
        s /= 2f
    }
    while (s > 0f && s < 0.5f) {
        factors.add(0.5f)
        s /= 0.5f
    }
    factors.add(s)
    return factors
}
