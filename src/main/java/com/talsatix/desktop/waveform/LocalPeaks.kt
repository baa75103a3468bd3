package com.talsatix.desktop.waveform

import com.talsatix.shared.player.foldBins
import java.io.File
import org.bytedeco.ffmpeg.avcodec.AVCodec
import org.bytedeco.ffmpeg.avcodec.AVCodecContext
import org.bytedeco.ffmpeg.avutil.AVChannelLayout
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVFrame
import org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc
import org.bytedeco.ffmpeg.global.avcodec.av_packet_free
import org.bytedeco.ffmpeg.global.avcodec.av_packet_unref
import org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3
import org.bytedeco.ffmpeg.global.avcodec.avcodec_find_decoder
import org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context
import org.bytedeco.ffmpeg.global.avcodec.avcodec_open2
import org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_to_context
import org.bytedeco.ffmpeg.global.avcodec.avcodec_receive_frame
import org.bytedeco.ffmpeg.global.avcodec.avcodec_send_packet
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avformat.av_find_best_stream
import org.bytedeco.ffmpeg.global.avformat.av_read_frame
import org.bytedeco.ffmpeg.global.avformat.avformat_close_input
import org.bytedeco.ffmpeg.global.avformat.avformat_find_stream_info
import org.bytedeco.ffmpeg.global.avformat.avformat_open_input
import org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_AUDIO
import org.bytedeco.ffmpeg.global.avutil.AV_SAMPLE_FMT_FLT
import org.bytedeco.ffmpeg.global.avutil.av_channel_layout_copy
import org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default
import org.bytedeco.ffmpeg.global.avutil.av_dict_free
import org.bytedeco.ffmpeg.global.avutil.av_dict_set
import org.bytedeco.ffmpeg.global.avutil.av_frame_alloc
import org.bytedeco.ffmpeg.global.avutil.av_frame_free
import org.bytedeco.ffmpeg.global.avutil.av_frame_unref
import org.bytedeco.ffmpeg.global.swresample
import org.bytedeco.ffmpeg.global.swresample.swr_alloc_set_opts2
import org.bytedeco.ffmpeg.global.swresample.swr_convert
import org.bytedeco.ffmpeg.global.swresample.swr_get_delay
import org.bytedeco.ffmpeg.global.swresample.swr_init
import org.bytedeco.ffmpeg.swresample.SwrContext
import org.bytedeco.javacpp.FloatPointer
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/**
 * Computes the amplitude-envelope shape of a **local** audio file by fully decoding
 * it via FFmpeg (libavformat + libavcodec + libswresample) to mono float at [RATE]
 * and folding the samples into envelope bins with [foldBins].
 */
object LocalPeaks {
    /** Decoded sample rate in Hz. */
    const val RATE = 2000

    /** Samples folded per envelope-accumulation bucket (100 ms at [RATE]). */
    private const val BUCKET = 200

    /**
     * Decodes [file] and returns a [bins]-value envelope, or null if the
     * file cannot be opened/decoded. [cancelled] is polled per packet so a
     * superseded analysis stops early; a cancelled/failed run returns null.
     *
     * Blocking and CPU-bound: it reads every packet of the file front-to-back,
     * so call it off the main thread.
     */
    fun compute(file: File, bins: Int = 1000, cancelled: () -> Boolean = { false }): FloatArray? {
        if (!file.isFile) return null

        val sums = Buckets()
        val ctx = avformat.avformat_alloc_context()
        val opts = AVDictionary(null)
        // Refuse anything but a local `file` read.
        av_dict_set(opts, "protocol_whitelist", "file", 0)

        // Every native allocation is declared before the try so the finally can
        // release/close whatever was actually acquired.
        var dc: AVCodecContext? = null
        var swr: SwrContext? = null
        var outPtr: FloatPointer? = null
        val pkt = av_packet_alloc()
        val frame = av_frame_alloc()
        var opened = false
        var arr = FloatArray(0)
        var cap = 0
        // 1-element pointer-to-pointer output handed to swr_convert.
        val outPP = PointerPointer<Pointer>(1)
        // Releases every native resource acquired so far.
        fun release() {
            av_dict_free(opts)
            outPtr?.deallocate()
            swr?.let { swresample.swr_free(it) }
            dc?.let { avcodec_free_context(it) }
            av_frame_free(frame)
            av_packet_free(pkt)
            if (opened) avformat_close_input(ctx)
        }

        // Decodes available frames from [c], folding each to mono float@RATE. Returns
        // false on unrecoverable error.
        fun take(c: AVCodecContext, frame: AVFrame): Boolean {
            while (avcodec_receive_frame(c, frame) >= 0) {
                // Lazily set up the resampler from the first decoded frame's real
                // layout/rate.
                if (swr == null) {
                    val fCh = frame.ch_layout().nb_channels()
                    val inL = AVChannelLayout()
                    // Unspecified channel order: fall back to the default layout for the channel count.
                    if (frame.ch_layout().order() == 0) av_channel_layout_default(inL, fCh)
                    else av_channel_layout_copy(inL, frame.ch_layout())
                    val outL = AVChannelLayout()
                    av_channel_layout_default(outL, 1) // mono downmix
                    val s = SwrContext(null)
                    if (swr_alloc_set_opts2(
                            s, outL, AV_SAMPLE_FMT_FLT, RATE,
                            inL, frame.format(), frame.sample_rate(), 0, null,
                        ) < 0
                    ) {
                        return false
                    }
                    if (swr_init(s) < 0) return false
                    swr = s
                }
                val rate = frame.sample_rate()
                // Never null here, because the block above either sets swr or returns false.
                val sc = swr!!
                // Output capacity for this frame: resampler backlog plus new input, converted to
                // RATE, plus 256 floats of slack for rounding. For example, 1152 samples at 44100
                // Hz with no delay gives 1152*2000/44100 = 52, so 308 floats.
                val need = (((swr_get_delay(sc, rate.toLong()) + frame.nb_samples()) * RATE) / rate + 256).toInt()
                // The buffer only grows, and outPtr and arr always share the size cap, so the copy
                // on the next lines always fits.
                if (need > cap) {
                    outPtr?.deallocate()
                    outPtr = FloatPointer(need.toLong())
                    arr = FloatArray(need)
                    cap = need
                }
                // outPtr may have just been reallocated, so the slot is refilled on every frame.
                outPP.put(0L, outPtr)
                val n = swr_convert(sc, outPP, cap, frame.extended_data(), frame.nb_samples())
                // The frame is released before n is checked, so it is freed on the error path too.
                av_frame_unref(frame) // recycle refs so the next receive_frame reuses the frame
                if (n < 0) return false
                if (n > 0) {
                    // Only the first n floats are current; anything past n in arr is left over
                    // from earlier frames and add reads only n.
                    outPtr!!.get(arr, 0, n)
                    sums.add(arr, n)
                }
            }
            return true
        }

        try {
            if (avformat_open_input(ctx, file.absolutePath, null, opts) < 0) return null
            // avformat_close_input runs in release only after the open has succeeded.
            opened = true
            if (avformat_find_stream_info(ctx, null as AVDictionary?) < 0) return null
            val idx = av_find_best_stream(ctx, AVMEDIA_TYPE_AUDIO, -1, -1, null as AVCodec?, 0)
            if (idx < 0) return null

            val cp = ctx.streams(idx).codecpar()
            val codec = avcodec_find_decoder(cp.codec_id()) ?: return null
            val c = avcodec_alloc_context3(codec)
            dc = c
            avcodec_parameters_to_context(c, cp)
            if (avcodec_open2(c, codec, null as AVDictionary?) < 0) return null

            // Pre-reserve the bucket arrays from the container duration (100 ms per
            // bucket); the slack past the true length is sliced off by
            // sumSquares()/counts(). A missing/zero duration falls back to the
            // doubling growth.
            val micros = ctx.duration()
            // Duration is in microseconds, so a 60 s file reserves 600 + 8 = 608 buckets.
            if (micros > 0) sums.reserve((micros / 100_000L).toInt() + 8)

            while (av_read_frame(ctx, pkt) >= 0) {
                // The packet just read is released before the early return.
                if (cancelled()) {
                    av_packet_unref(pkt)
                    return null
                }
                if (pkt.stream_index() == idx) {
                    // A packet the decoder rejects is skipped and reading goes on.
                    if (avcodec_send_packet(c, pkt) >= 0) {
                        if (!take(c, frame)) {
                            av_packet_unref(pkt)
                            return null
                        }
                    }
                }
                av_packet_unref(pkt)
            }
            // Flush the decoder for any buffered tail frames.
            avcodec_send_packet(c, null)
            // After the null packet the decoder drains, and take loops until receive_frame reports
            // end of stream.
            if (!take(c, frame)) return null

            return foldBins(sums.sumSquares(), sums.counts(), bins)
        } catch (e: Throwable) {
            return null
        } finally {
            release()
        }
    }

    /** Accumulates per-bucket sum-of-squares and sample-count, growing as audio arrives. */
    private class Buckets {
        private var sq = DoubleArray(1024)
        private var cnt = LongArray(1024)
        /**
         * One bucket is open from the start, so the results always have at least one bucket, all
         * zero when no audio was decoded.
         */
        private var buckets = 1
        private var inBucket = 0

        /** Pre-size the arrays to [n] buckets so a long file accumulates without repeated copies. */
        fun reserve(n: Int) {
            // Reserving never shrinks the arrays.
            if (n <= sq.size) return
            sq = sq.copyOf(n)
            cnt = cnt.copyOf(n)
        }

        fun add(samples: FloatArray, n: Int) {
            for (i in 0 until n) {
                // A bucket is closed only when the next sample arrives, so a full last bucket
                // never leaves an empty one after it.
                if (inBucket == BUCKET) {
                    inBucket = 0
                    grow()
                }
                val v = samples[i].toDouble()
                sq[buckets - 1] += v * v
                cnt[buckets - 1] += 1
                inBucket++
            }
        }

        private fun grow() {
            if (buckets == sq.size) {
                // Capacity doubles, for example 1024 to 2048, so appends stay amortised constant
                // time.
                sq = sq.copyOf(buckets * 2)
                cnt = cnt.copyOf(buckets * 2)
            }
            buckets++
        }

        /**
         * Trims reserved or doubled slack down to the buckets actually used.
         */
        fun sumSquares(): DoubleArray = sq.copyOf(buckets)
        fun counts(): LongArray = cnt.copyOf(buckets)
    }
}
