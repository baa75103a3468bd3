package com.talsatix.desktop.audio.ffmpeg

import com.talsatix.desktop.audio.PcmTap
import com.talsatix.desktop.audio.http.ByteSource
import com.talsatix.desktop.audio.http.MediaHttp
import com.talsatix.desktop.audio.out.AudioOut
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.shared.player.StreamErrorFacts
import com.talsatix.shared.player.StreamFacts
import com.talsatix.shared.player.TitleSource
import com.talsatix.shared.player.joinStreamTitle
import com.talsatix.shared.player.parseId3
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avcodec.AVPacket
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.avformat.AVIOContext
import org.bytedeco.ffmpeg.avformat.AVStream
import org.bytedeco.ffmpeg.avutil.AVChannelLayout
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swresample
import org.bytedeco.ffmpeg.swresample.SwrContext
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/**
 * One decode session: open → (seek to start) → read and decode until EOF or cancel,
 * resampled to interleaved stereo 48 kHz float, passed through the silence gate and
 * the tempo stage, and written to the output.
 *
 * **Boundaries.** When the source reports [ByteSource.atBoundary] at EOF, the decoder
 * is drained, the input is closed and reopened past the boundary, and decoding goes on.
 *
 * **Time model.** [baseMs]/[baseFrames] anchor a [TempoClock]: media position is the
 * anchor plus the speed-weighted frames the output has played. The clock re-anchors on
 * the first write and on seek.
 */
internal class FfmpegSession(
    private val src: ByteSource,
    private val live: Boolean,
    private val startMs: Long,
    private val out: AudioOut,
    private val tap: PcmTap,
    private val sink: SessionSink,
    private val log: (String) -> Unit,
    // A read parked at least this long after playback began is reported as buffering.
    private val bufferingAfterMs: Long = 200,
    private val gain: () -> Float = { 1f },
    private val speed: () -> Float = { 1f },
    // Silence trimming for non-live content. These getters are read for every decoded
    // chunk, so a change takes effect without reopening the session.
    private val trim: () -> Boolean = { false },
    private val boost: () -> Boolean = { false },
    // Advanced sound settings; mono downmix is applied in [writeOut].
    private val advanced: () -> AdvancedSound = { AdvancedSound.OFF },
    // Called with the number of frames the silence gate skipped.
    private val onTrimmed: (Long) -> Unit = {},
) {
    @Volatile private var cancelled = false
    private val pendingSeek = AtomicLong(-1)

    /** Frames handed to the device (monotone). */
    @Volatile var framesOut = 0L
        private set

    /** Codec, profile and bit rate of the stream; the profile is added once it settles. */
    @Volatile var facts: StreamFacts? = null
        private set
    @Volatile private var started = false
    @Volatile private var baseMs = 0L
    @Volatile private var baseFrames = 0L
    private val clock = TempoClock()
    private val tempo = TempoStage()
    // Silence trimming, ahead of the tempo stage.
    private val gate = SilenceGate()
    // The previous chunk's trim state, so the switch to off can be detected.
    private var gateOn = false
    private var chunkSpeed = 1f
    // Sound chain for the current chunk, read once per decoded chunk.
    private var chunkChain: SoundChain = SoundChain()
    // Mono downmix for the current chunk, applied in place before the tap.
    private var chunkMono = false
    private val gateSink = object : SilenceGate.Sink {
        override fun frames(pcm: FloatArray, frames: Int) {
            tempo.process(pcm, frames, chunkSpeed, ::writeOut, chunkChain)
        }
        // Skipped silence: drain the tempo stage, move the clock past the gap and
        // report the skipped frames.
        override fun skipped(frames: Long) {
            tempo.drain(::writeOut)
            // Frames at 48 kHz to milliseconds: 24000 skipped frames move the clock 500 ms.
            clock.skipped(frames * 1000L / OUT_RATE)
            onTrimmed(frames)
        }
    }

    private var fmt: AVFormatContext? = null
    private var pb: AVIOContext? = null
    private var bridge: AvioBridge? = null
    private var dec: AVCodecContext? = null
    private var swr: SwrContext? = null
    // Empty means no resampler has been built.
    private var swrKey = ""
    private var outPtr: FloatPointer? = null
    private var outArr = FloatArray(0)
    private val outPP = PointerPointer<Pointer>(1)

    private var audioIdx = -1
    private var id3Idx = -1
    private var timeBase = 0.0
    private var durationMs = -1L
    private var byteSeek = false
    private var seekable = false
    // -1 until an audio packet with a known byte position arrives; byte seeks need it.
    private var dataStart = -1L
    // -1 means no timestamp drop is pending.
    private var skipUntilMs = -1L
    private var skipFrames = 0L

    private var seekedPending = false
    private var playingSent = false
    private var buffering = false
    private val settler = ProfileSettler()
    private var codecName = ""
    private var codecId = 0
    private var bitrate = 0
    private var firstByteMs: Long? = null
    private var lastTitleKey: String? = null
    private var formatName = ""

    // Boundaries crossed this session, and the frames written since the clock was
    // (re)anchored.
    @Volatile var reopens = 0
        private set
    private var sinceBase = 0L
    private var profileLogged = false

    fun isCancelled() = cancelled
    fun cancel() {
        cancelled = true
    }

    fun seek(ms: Long) {
        pendingSeek.set(ms)
    }

    fun positionMs(): Long {
        // Until the first write the position is the requested start.
        if (!started) return startMs
        return clock.positionAt(out.framesPlayed)
    }

    /** Time to first byte, reported in the stream facts. */
    fun firstByte(ms: Long) {
        firstByteMs = ms
    }

    fun run() {
        val pkt = avcodec.av_packet_alloc()
        val frame = avutil.av_frame_alloc()
        try {
            open()
            // A silent seek sends no seeked event.
            if (startMs > 0 && seekable) doSeek(startMs, silent = true)
            loop(pkt, frame)
        } catch (e: Throwable) {
            if (!cancelled) {
                val srcErr = bridge?.error
                log("session failed: ${e.javaClass.simpleName}: ${e.message?.take(120)} src=${srcErr?.javaClass?.simpleName}")
                // A bridge error is classified first, then an IOException; anything else gets
                // generic facts.
                sink.failed(srcErr?.let(MediaHttp::factsOf)
                    ?: if (e is IOException) MediaHttp.factsOf(e) else StreamErrorFacts(false, null, true, false, false, false))
            }
        } finally {
            cleanup(pkt, frame)
        }
    }

    private fun open() {
        openInput()
        val ctx = fmt!!
        val ast = ctx.streams(audioIdx)
        // The container duration is in microseconds; zero or negative means unknown.
        durationMs = if (ctx.duration() > 0) ctx.duration() / 1000 else -1
        byteSeek = formatName == "mp3" || formatName == "aac"
        // A seek needs a seekable source, non-live content and a known duration, since a byte seek
        // divides by it.
        seekable = seekable && !live && durationMs > 0

        facts = StreamFacts(codecName, null, bitrate.takeIf { it > 0 }, firstByteMs)
        log("open format=$formatName codec=$codecName duration_ms=$durationMs seekable=$seekable byteSeek=$byteSeek id3_data=${id3Idx >= 0}")
        reportMetadata(ctx, ast)

        sink.opened(durationMs.takeIf { it > 0 }, seekable)
    }

    /**
     * Opens the source through an AVIO bridge, picks the first audio stream (and a
     * timed ID3 stream, if any), discards the rest and opens a decoder for the audio.
     */
    private fun openInput() {
        audioIdx = -1
        id3Idx = -1
        // The last argument is true only when the source reports a size.
        val b = AvioBridge(src, { cancelled }, { onWaited(it) }, src.size >= 0)
        bridge = b
        seekable = b.seekable
        pb = avformat.avio_alloc_context(
            BytePointer(avutil.av_malloc(BUF_SIZE.toLong())), BUF_SIZE, 0, b.opaque,
            AvioCallbacks.read, null, if (b.seekable) AvioCallbacks.seek else null,
        )
        // The bridge is attached before avformat_open_input, so the demuxer reads only through it;
        // the empty URL is never opened.
        fmt = avformat.avformat_alloc_context().apply { this!!.pb(pb) }
        val opts = lockedOptions()
        val r = avformat.avformat_open_input(fmt, "", null, opts)
        // The options are freed whether the open succeeded or not.
        avutil.av_dict_free(opts)
        if (r < 0) throw b.error ?: DecodeException("avformat_open_input: ${avErr(r)}")
        val r2 = avformat.avformat_find_stream_info(fmt, null as PointerPointer<*>?)
        if (r2 < 0) throw b.error ?: DecodeException("avformat_find_stream_info: ${avErr(r2)}")

        formatName = fmt!!.iformat().name().string
        for (i in 0 until fmt!!.nb_streams()) {
            val st = fmt!!.streams(i)
            val cp = st.codecpar()
            when {
                // Only the first audio and the first timed ID3 stream are kept; every other stream
                // is discarded so the demuxer skips its packets.
                cp.codec_type() == AVMEDIA_TYPE_AUDIO && audioIdx < 0 -> audioIdx = i
                cp.codec_id() == AV_CODEC_ID_TIMED_ID3 && id3Idx < 0 -> id3Idx = i
                else -> st.discard(AVDISCARD_ALL)
            }
        }
        if (audioIdx < 0) throw DecodeException("no audio stream (format $formatName)")

        val ast = fmt!!.streams(audioIdx)
        val cp = ast.codecpar()
        val codec = avcodec.avcodec_find_decoder(cp.codec_id())
            ?: throw DecodeException("no decoder for codec ${cp.codec_id()}")
        val dc = avcodec.avcodec_alloc_context3(codec)
        dec = dc
        avcodec.avcodec_parameters_to_context(dc, cp)
        val ro = avcodec.avcodec_open2(dc, codec, null as PointerPointer<*>?)
        if (ro < 0) throw DecodeException("avcodec_open2: ${avErr(ro)}")
        codecName = avcodec.avcodec_get_name(cp.codec_id()).string
        codecId = cp.codec_id()
        bitrate = cp.bit_rate().toInt()
        timeBase = avutil.av_q2d(ast.time_base())
    }

    /**
     * Drains the decoder's last frames, then closes the input and reopens it past the
     * source boundary. The output is left as it is.
     */
    private fun reopenAtBoundary(dc: AVCodecContext, frame: AVFrame) {
        // A null packet puts the decoder into draining, so receive() gets the frames still held.
        avcodec.avcodec_send_packet(dc, null)
        receive(dc, frame)
        if (cancelled) return
        // Order matters: the old input is released before the source moves past the boundary and a
        // new demuxer and decoder are opened on it.
        closeInput()
        src.passBoundary()
        openInput()
        seekable = seekable && !live && durationMs > 0
        reopens++
        log("reopened at boundary format=$formatName codec=$codecName")
    }

    /**
     * [waitedMs] is how long the bridge's read just parked. Once playing, a wait of at
     * least [bufferingAfterMs] reports buffering; the next write reports playing again.
     */
    private fun onWaited(waitedMs: Long) {
        // A zero wait is ignored, so it never ends up reported as buffering.
        if (waitedMs == 0L) return
        if (playingSent && !buffering && waitedMs >= bufferingAfterMs && !cancelled) {
            buffering = true
            sink.buffering()
        }
    }

    private fun loop(pkt: AVPacket, frame: AVFrame) {
        while (!cancelled) {
            val ctx = fmt!!
            val dc = dec!!
            // getAndSet consumes the request, so each seek runs once; one that arrives while not
            // seekable is dropped.
            val ps = pendingSeek.getAndSet(-1)
            if (ps >= 0 && seekable) doSeek(ps, silent = false)

            val rd = avformat.av_read_frame(ctx, pkt)
            // The read may block for a long time; a cancel during it ends the loop without
            // reporting anything.
            if (cancelled) return
            if (rd < 0) {
                // An error recorded by the bridge takes precedence over the demuxer's result.
                bridge?.error?.let { throw it }
                // EOF at a source boundary: continue with the next part.
                if (rd == avutil.AVERROR_EOF() && src.atBoundary()) {
                    reopenAtBoundary(dc, frame)
                } else if (rd == avutil.AVERROR_EOF()) {
                    if (finish(dc, frame)) return
                } else {
                    throw DecodeException("av_read_frame: ${avErr(rd)}")
                }
                continue
            }
            try {
                val si = pkt.stream_index()
                when (si) {
                    id3Idx -> {
                        val bytes = ByteArray(pkt.size())
                        pkt.data().get(bytes, 0, bytes.size)
                        parseId3(bytes)?.let { title(it.artist, it.title, joinStreamTitle(it.artist, it.title), TitleSource.ID3) }
                    }
                    audioIdx -> {
                        // The byte position of the first audio packet with a known position
                        // becomes the base for byte seeks.
                        if (dataStart < 0 && pkt.pos() >= 0) dataStart = pkt.pos()
                        val sr = avcodec.avcodec_send_packet(dc, pkt)
                        if (sr < 0 && sr != AVERROR_EAGAIN) log("send_packet: ${avErr(sr)}")
                        receive(dc, frame)
                    }
                }
                if (si == audioIdx || si == id3Idx) {
                    if (ctx.event_flags() and AVFMT_EVENT_FLAG_METADATA_UPDATED != 0) {
                        // The flag is cleared so the same update is reported once.
                        ctx.event_flags(ctx.event_flags() and AVFMT_EVENT_FLAG_METADATA_UPDATED.inv())
                        reportMetadata(ctx, null)
                    }
                    val ast = ctx.streams(audioIdx)
                    if (ast.event_flags() and AVSTREAM_EVENT_FLAG_METADATA_UPDATED != 0) {
                        ast.event_flags(ast.event_flags() and AVSTREAM_EVENT_FLAG_METADATA_UPDATED.inv())
                        reportMetadata(null, ast)
                    }
                }
            } finally {
                avcodec.av_packet_unref(pkt)
            }
        }
    }

    /**
     * [true] = finished, stop the loop; [false] = a seek arrived while draining.
     *
     * A live source that ends without a declared end is reported as failed. Otherwise
     * the decoder is flushed, the tail decoded and written, and the output allowed to
     * play out before the end is reported.
     */
    private fun finish(dc: AVCodecContext, frame: AVFrame): Boolean {
        // A live stream that stops without a declared end has been cut off.
        if (live && !src.declaredEnd) {
            sink.failed(StreamErrorFacts(false, null, false, false, false, true))
            return true
        }
        avcodec.avcodec_send_packet(dc, null)
        receive(dc, frame)
        // End of input: the gate's tail first, then the tempo stage's buffered frames,
        // both via writeOut, so the wait below covers them.
        gate.flush(gateSink)
        tempo.drain(::writeOut)
        // Wait for the device to play what was written, up to a cap; time spent paused
        // does not count towards it.
        val total = baseFrames + sinceBase
        var waited = 0
        // Waits until the device has played every frame written since the anchor, for at most
        // FINISH_CAP_MS of unpaused time.
        while (!cancelled && out.framesPlayed < total && (waited < FINISH_CAP_MS || out.isPaused)) {
            Thread.sleep(10)
            if (!out.isPaused) waited += 10
            // A pending seek stops the wait and goes back to the loop.
            if (!live && seekable && pendingSeek.get() >= 0) return false
        }
        if (!cancelled) sink.ended()
        return true
    }

    private fun receive(dc: AVCodecContext, frame: AVFrame) {
        while (!cancelled) {
            val rf = avcodec.avcodec_receive_frame(dc, frame)
            // A negative result, the need for more input or the end of a drain, stops the loop.
            if (rf < 0) break
            try {
                convertAndWrite(dc, frame)
            } finally {
                avutil.av_frame_unref(frame)
            }
        }
    }

    private fun convertAndWrite(dc: AVCodecContext, frame: AVFrame) {
        // The profile is tracked before any frame is dropped below.
        settler.onFrame(dc.profile())
        if (!profileLogged && settler.settled != null) {
            profileLogged = true
            val settled = settler.settled!!
            val profileName = avcodec.avcodec_profile_name(codecId, settled)?.string
            facts = StreamFacts(codecName, profileName, bitrate.takeIf { it > 0 }, firstByteMs)
            log("profile settled: $profileName")
        }

        val fRate = frame.sample_rate()
        val fCh = frame.ch_layout().nb_channels()
        // After a timestamp seek, drop the audio before the target.
        var skipHere = 0L
        if (skipUntilMs >= 0) {
            val pts = frame.best_effort_timestamp()
            if (pts != avutil.AV_NOPTS_VALUE) {
                val startMsF = pts * timeBase * 1000.0
                val endMs = startMsF + frame.nb_samples() * 1000.0 / fRate
                if (endMs <= skipUntilMs) return
                // Counted in output frames, because the audio is dropped after resampling. A frame
                // starting at 9980 ms with a target of 10000 ms drops 20 * 48000 / 1000 = 960
                // frames.
                if (startMsF < skipUntilMs) skipHere = ((skipUntilMs - startMsF) * OUT_RATE / 1000.0).toLong()
            }
            skipUntilMs = -1
        }

        val key = "${frame.format()}/${fRate}/$fCh"
        // The resampler is rebuilt whenever sample format, rate or channel count change; the key
        // looks like format/44100/2.
        if (swr == null || key != swrKey) {
            swr?.let { swresample.swr_free(it) }
            val inL = AVChannelLayout()
            // An unspecified channel order gets the default layout for its channel count.
            if (frame.ch_layout().order() == 0 /* AV_CHANNEL_ORDER_UNSPEC */) {
                avutil.av_channel_layout_default(inL, fCh)
            } else {
                avutil.av_channel_layout_copy(inL, frame.ch_layout())
            }
            val outL = AVChannelLayout()
            avutil.av_channel_layout_default(outL, OUT_CH)
            val s = SwrContext(null)
            val ar = swresample.swr_alloc_set_opts2(s, outL, AV_SAMPLE_FMT_FLT, OUT_RATE,
                inL, frame.format(), fRate, 0, null)
            if (ar < 0) throw DecodeException("swr_alloc_set_opts2: ${avErr(ar)}")
            val ir = swresample.swr_init(s)
            if (ir < 0) throw DecodeException("swr_init: ${avErr(ir)}")
            swr = s
            swrKey = key
        }

        val inN = frame.nb_samples()
        // Sized in output frames: the resampler's buffered input plus this frame, rescaled to 48
        // kHz, plus 256 frames of headroom. A 1152-sample frame at 44100 Hz with no delay gives
        // 1152 * 48000 / 44100 = 1253, so 1509 frames, or 3018 floats.
        val cap = ((swresample.swr_get_delay(swr, fRate.toLong()) + inN) * OUT_RATE / fRate + 256).toInt()
        // The buffers only grow; one large enough is reused.
        if (outArr.size < cap * OUT_CH) {
            outPtr?.deallocate()
            outPtr = FloatPointer(cap.toLong() * OUT_CH)
            outArr = FloatArray(cap * OUT_CH)
        }
        // Set on every call, since outPtr may have just been reallocated.
        outPP.put(0, outPtr)
        var n = swresample.swr_convert(swr, outPP, cap, frame.extended_data(), inN)
        if (n < 0) throw DecodeException("swr_convert: ${avErr(n)}")
        // Zero frames out means the resampler buffered all the input.
        if (n == 0) return
        outPtr!!.get(outArr, 0, n * OUT_CH)

        // A drop longer than this chunk carries over in skipFrames, so a target past several
        // chunks is dropped across them.
        val drop = skipFrames + skipHere
        skipFrames = 0
        if (drop > 0) {
            if (drop >= n) {
                skipFrames = drop - n
                return
            }
            val from = drop.toInt()
            System.arraycopy(outArr, from * OUT_CH, outArr, 0, (n - from) * OUT_CH)
            n -= from
        }
        if (cancelled) return
        // Live always plays at normal speed.
        chunkSpeed = if (live) 1f else speed()
        val adv = advanced()
        chunkChain = SoundChain(boost(), !live && adv.even, !live && adv.clear)
        chunkMono = adv.mono
        // Trimming applies to non-live content only; turning it off flushes whatever
        // the gate still holds.
        val trimOn = !live && trim()
        // Turning trimming off flushes what the gate holds, so no audio is lost.
        if (!trimOn && gateOn) gate.flush(gateSink)
        gateOn = trimOn
        if (trimOn) gate.process(outArr, n, gateSink)
        else tempo.process(outArr, n, chunkSpeed, ::writeOut, chunkChain)
    }

    /** Mono downmix, gain, tap and output write of processed frames, with the clock
     * anchored on the first write and the playing/seeked events reported. */
    private fun writeOut(buf: FloatArray, n: Int) {
        if (cancelled) return
        // The clock is anchored at the device's played count on the first write, so latency before
        // playback does not count as media time.
        if (!started) {
            sink.beforeFirstWrite()
            // beforeFirstWrite may cancel the session.
            if (cancelled) return
            baseFrames = out.framesPlayed
            sinceBase = 0
            clock.reset(baseMs, baseFrames)
            started = true
        }
        // Applied before the tap, so it sees the sound that is played.
        if (chunkMono) downmixMono(buf, n)
        val g = gain()
        if (g != 1f) {
            for (i in 0 until n * OUT_CH) buf[i] *= g
        }
        tap.push(buf, n)
        out.write(buf, n)
        // A cancel during the blocking write: nothing more is counted or reported.
        if (cancelled) return
        framesOut += n
        sinceBase += n
        clock.wrote(n, tempo.outSpeed)
        // Playing is reported on the first write and on the first write after buffering.
        if (!playingSent || buffering) {
            playingSent = true
            buffering = false
            sink.playing()
        }
        if (seekedPending) {
            seekedPending = false
            sink.seeked(baseMs)
        }
    }

    private fun doSeek(ms: Long, silent: Boolean) {
        val ctx = fmt!!
        // With no known duration the upper bound is the request itself, so only negative values
        // are clamped.
        val target = ms.coerceIn(0L, if (durationMs > 0) durationMs else ms)
        val r = if (byteSeek && dataStart >= 0 && src.size > dataStart) {
            val frac = target.toDouble() / durationMs
            // Byte seek assumes a constant bit rate from the first audio byte. With dataStart
            // 1000, size 10001000, duration 600000 ms and target 300000 ms, frac is 0.5 and off is
            // 5001000.
            val off = dataStart + (frac * (src.size - dataStart)).toLong()
            // A byte offset lands only roughly on the target, so no frames are dropped by
            // timestamp.
            skipUntilMs = -1
            avformat.av_seek_frame(ctx, audioIdx, off, avformat.AVSEEK_FLAG_BYTE)
        } else {
            skipUntilMs = target
            // Milliseconds to microseconds, because stream index -1 means AV_TIME_BASE units. The
            // upper bound of ts makes the seek land at or before the target, and skipUntilMs drops
            // the excess.
            val ts = target * 1000
            avformat.avformat_seek_file(ctx, -1, Long.MIN_VALUE, ts, ts, 0)
        }
        if (r < 0) {
            // A cancelled session's failed seek is not an error; otherwise the bridge's
            // recorded error takes precedence.
            if (cancelled) return
            throw bridge?.error ?: DecodeException("seek failed: ${avErr(r)}")
        }
        // Everything holding pre-seek audio is emptied: decoder, device buffer, resampler delay,
        // tempo stage and gate. The clock is then re-anchored at the target.
        avcodec.avcodec_flush_buffers(dec)
        out.flush()
        swr?.let { swresample.swr_free(it) }
        swr = null
        swrKey = ""
        skipFrames = 0
        tempo.reset()
        gate.reset()
        baseMs = target
        baseFrames = out.framesPlayed
        clock.reset(target, baseFrames)
        sinceBase = 0
        // The start seek from run() is silent, so no seeked event follows it.
        if (!silent) seekedPending = true
        log("seek target_ms=$target byte=${byteSeek && dataStart >= 0}")
    }

    private fun title(artist: String?, title: String?, raw: String?, source: TitleSource) {
        // Titles are re-sent constantly; only a change reaches the sink.
        val key = "$source|${artist}|${title}|$raw"
        if (key == lastTitleKey) return
        lastTitleKey = key
        sink.title(artist, title, raw, source)
    }

    // Container and stream tags, keys matched case-insensitively; StreamTitle is used
    // as the raw title only when neither artist nor title is present.
    private fun reportMetadata(ctx: AVFormatContext?, st: AVStream?) {
        val m = LinkedHashMap<String, String>()
        if (ctx != null) m.putAll(dict(ctx.metadata()))
        if (st != null) m.putAll(dict(st.metadata()))
        if (m.isEmpty()) return
        val lm = m.mapKeys { it.key.lowercase() }
        val artist = lm["artist"]
        val t = lm["title"]
        // Tags with no artist, title or StreamTitle do not touch the title.
        if (artist == null && t == null && lm["streamtitle"] == null) return
        title(artist, t, if (artist != null || t != null) null else lm["streamtitle"], TitleSource.VORBIS)
    }

    private fun dict(d: AVDictionary?): Map<String, String> {
        val m = LinkedHashMap<String, String>()
        if (d == null || d.isNull) return m
        var e: AVDictionaryEntry? = null
        while (true) {
            // An empty key with AV_DICT_IGNORE_SUFFIX matches every entry; passing the previous
            // entry steps through the dictionary.
            val entry = avutil.av_dict_get(d, "", e, AV_DICT_IGNORE_SUFFIX) ?: break
            e = entry
            if (entry.isNull) break
            m[entry.key().string] = entry.value().string
        }
        return m
    }

    private fun closeInput() {
        // Teardown errors are ignored; every handle is cleared regardless.
        try {
            fmt?.let {
                // avformat_close_input takes a pointer to the context pointer.
                val pp = PointerPointer<Pointer>(1)
                pp.put(0, it)
                avformat.avformat_close_input(pp)
            }
        } catch (_: Throwable) {
        }
        fmt = null
        pb?.let {
            try {
                // The current buffer is freed, which may differ from the one allocated, and it is
                // detached before the context is freed.
                avutil.av_free(it.buffer())
                it.buffer(null)
                avformat.avio_context_free(it)
            } catch (_: Throwable) {
            }
        }
        pb = null
        dec?.let { avcodec.avcodec_free_context(it) }
        dec = null
        bridge?.release()
        bridge = null
    }

    private fun cleanup(pkt: AVPacket, frame: AVFrame) {
        closeInput()
        swr?.let { swresample.swr_free(it) }
        tempo.close()
        avcodec.av_packet_free(pkt)
        avutil.av_frame_free(frame)
        outPtr?.deallocate()
        outPP.deallocate()
    }
}

private const val BUF_SIZE = 32 * 1024
/**
 * Cap on unpaused waiting for the output to play out at the end.
 */
private const val FINISH_CAP_MS = 1500
private const val OUT_RATE = 48000
private const val OUT_CH = 2
private const val AVMEDIA_TYPE_AUDIO = 1
private const val AV_CODEC_ID_TIMED_ID3 = 98313
private const val AVDISCARD_ALL = 48
// AVERROR(EAGAIN)
private const val AVERROR_EAGAIN = -11
private const val AVFMT_EVENT_FLAG_METADATA_UPDATED = 1
private const val AVSTREAM_EVENT_FLAG_METADATA_UPDATED = 1
private const val AV_SAMPLE_FMT_FLT = 3
private const val AV_DICT_IGNORE_SUFFIX = 2
