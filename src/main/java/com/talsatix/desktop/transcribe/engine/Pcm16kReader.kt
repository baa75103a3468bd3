package com.talsatix.desktop.transcribe.engine

import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avutil.AVChannelLayout
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.ffmpeg.global.swresample
import org.bytedeco.ffmpeg.swresample.SwrContext
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/** Output sample rate of the decoded PCM, Hz. */
const val PCM_RATE = 16000

/** Streaming decode audio file → resample to mono float 16 kHz. Decoded samples are
 *  buffered and served in slices, with read/skip working off the buffer. */
class Pcm16kReader(path: String) : PcmSource {
  private val ctx = avformat.avformat_alloc_context()
  private lateinit var dc: AVCodecContext
  private var idx = -1
  private val pkt = avcodec.av_packet_alloc()
  private val frame = avutil.av_frame_alloc()
  private var swr: SwrContext? = null
  private var outPtr: FloatPointer? = null
  private val outPP = PointerPointer<FloatPointer>(1)
  private var buf = FloatArray(PCM_RATE * 8)
  private var bufN = 0
  private var eof = false
  private var closed = false
  private var opened = false
  override val durationS: Double?

  init {
    // Any partially-initialised state must be torn down here — the caller's `use { }`
    // never receives a reader whose constructor threw, so its close() would never run.
    try {
      // Set only after a successful open: avformat_open_input frees the supplied context itself on
      // failure, so freeAll must not close it then.
      check(avformat.avformat_open_input(ctx, path, null, null) >= 0) { "cannot open the file" }
      opened = true
      check(avformat.avformat_find_stream_info(ctx, null as PointerPointer<Pointer>?) >= 0) {
        "no stream information"
      }
      idx = (0 until ctx.nb_streams()).firstOrNull {
        ctx.streams(it).codecpar().codec_type() ==
          avutil.AVMEDIA_TYPE_AUDIO
      } ?: -1
      check(idx >= 0) { "no audio stream" }
      val cp = ctx.streams(idx).codecpar()
      val codec = avcodec.avcodec_find_decoder(cp.codec_id()) ?: error("no decoder")
      dc = avcodec.avcodec_alloc_context3(codec)
      avcodec.avcodec_parameters_to_context(dc, cp)
      check(avcodec.avcodec_open2(dc, codec, null as PointerPointer<Pointer>?) >= 0) {
        "cannot open the decoder"
      }
      // Container duration is in microseconds, e.g. 90_000_000 → 90.0 s; zero or negative means
      // unknown.
      durationS = if (ctx.duration() > 0) ctx.duration() / 1_000_000.0 else null
    } catch (t: Throwable) {
      // Throwable, not Exception: a native/link failure (LinkageError/UnsatisfiedLink)
      // must never leak the freshly-allocated FFmpeg contexts either.
      freeAll()
      throw t
    }
  }

  /** Up to `max` mono samples; an empty array = end of file. */
  override fun read(max: Int): FloatArray {
    check(!closed) { "closed" }
    fill(max)
    val n = minOf(max, bufN)
    val out = buf.copyOf(n)
    // Shift the unread tail to the front so the buffer always starts at the next unread sample.
    System.arraycopy(buf, n, buf, 0, bufN - n)
    bufN -= n
    return out
  }

  /** Skip up to `samples` mono samples; returns how many were skipped (< requested only
   *  at end of file). Safe to interleave with read(). */
  override fun skip(samples: Long): Long {
    var left = samples
    while (left > 0) {
      // Chunks are capped at 8 s of samples (128 000), so the Int conversion cannot overflow on
      // huge skips.
      val got = read(minOf(left, (PCM_RATE * 8).toLong()).toInt())
      if (got.isEmpty()) break
      left -= got.size
    }
    return samples - left
  }

  /** Decode until the buffer holds ≥ `need` samples (or the stream ends). */
  private fun fill(need: Int) {
    while (bufN < need && !eof) {
      val r = avformat.av_read_frame(ctx, pkt)
      // Any negative result, end of file or read error alike, ends the stream.
      if (r < 0) {
        // Drain the decoder, flush the resampler delay, then we're done.
        avcodec.avcodec_send_packet(dc, null)
        drain()
        // push(null) flushes the samples still held in the resampler's delay line.
        if (swr != null) push(null)
        eof = true
        break
      }
      try {
        // A continue inside try still runs the finally, so skipped packets are unreferenced too.
        if (pkt.stream_index() != idx) continue
        // A packet the decoder rejects is dropped rather than ending the stream.
        if (avcodec.avcodec_send_packet(dc, pkt) < 0) continue
        drain()
      } finally {
        avcodec.av_packet_unref(pkt)
      }
    }
  }

  private fun drain() {
    while (avcodec.avcodec_receive_frame(dc, frame) >= 0) {
      // av_frame_unref ALWAYS (avcodec_receive_frame references a fresh buffer per
      // receive; push() throwing must not leak it once per decoded frame).
      try {
        push(frame)
      } finally {
        avutil.av_frame_unref(frame)
      }
    }
  }

  private fun push(f: AVFrame?) {
    if (swr == null) {
      if (f == null) return   // flush before any frame was decoded: nothing to do
      val inL = AVChannelLayout()
      val ch = f.ch_layout().nb_channels()
      // With unspecified channel order, fall back to the default layout for that channel count.
      if (f.ch_layout().order() == avutil.AV_CHANNEL_ORDER_UNSPEC) {
        avutil.av_channel_layout_default(inL, ch)
      } else {
        avutil.av_channel_layout_copy(inL, f.ch_layout())
      }
      val outL = AVChannelLayout()
      avutil.av_channel_layout_default(outL, 1)
      // Built lazily from the first frame, because format, rate and layout are known only once a
      // frame is decoded.
      val s = SwrContext(null)
      check(
        swresample.swr_alloc_set_opts2(
          s, outL, avutil.AV_SAMPLE_FMT_FLT, PCM_RATE,
          inL, f.format(), f.sample_rate(), 0, null,
        ) >= 0,
      ) { "resampler" }
      check(swresample.swr_init(s) >= 0) { "resampler init" }
      swr = s
    }
    val inRate = dc.sample_rate()
    // The delay is expressed in input-rate samples.
    val delay = swresample.swr_get_delay(swr, inRate.toLong())
    // Output capacity with a 256-sample margin, e.g. delay 0, 1024 samples at 44 100 Hz →
    // 1024·16000/44100 = 371, + 256 = 627.
    val cap = (((delay + (f?.nb_samples() ?: 0)) * PCM_RATE) / inRate + 256).toInt()
    if (outPtr == null || outPtr!!.capacity() < cap) {
      outPtr?.deallocate()
      outPtr = FloatPointer(cap.toLong())
    }
    outPP.put(0, outPtr)
    val got = swresample.swr_convert(
      swr, outPP, cap, f?.extended_data(), f?.nb_samples() ?: 0,
    )
    if (got < 0) error("resampler error")
    // Grow at least by doubling so repeated pushes stay amortised linear.
    if (bufN + got > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, bufN + got))
    outPtr!!.get(buf, bufN, got)
    bufN += got
  }

  /** Best-effort native teardown (safe on a partially-built reader). Every runCatching
   *  is deliberate: a thrown free must never escape a `use { }` cleanup and replace the
   *  real failure. */
  private fun freeAll() {
    runCatching { swr?.let { swresample.swr_free(it) } }
    runCatching { outPtr?.deallocate() }
    runCatching { avcodec.av_packet_free(pkt) }
    runCatching { avutil.av_frame_free(frame) }
    // dc is lateinit and unset if the constructor failed before allocating it.
    if (::dc.isInitialized) runCatching { avcodec.avcodec_free_context(dc) }
    if (opened) runCatching {
      avformat.avformat_close_input(
        PointerPointer<Pointer>(1).also { it.put(0, ctx) },
      )
    }
  }

  override fun close() {
    // Idempotent, so a second close() never frees native memory twice.
    if (closed) return
    closed = true
    freeAll()
  }
}
