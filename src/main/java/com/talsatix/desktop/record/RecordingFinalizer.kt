/*
 * Joins recorded audio parts into Matroska files with FFmpeg. Each part is opened through a custom
 * AVIO read bridge and probed; unreadable parts are dropped, and consecutive parts with matching
 * codec, rate and channel count form one group. Each group is remuxed to a file written through
 * static write and seek callbacks, which find their OutFile in a shared map keyed by the native
 * address of its opaque pointer. A remux writes the header from the first part's parameters, then
 * each part's packets with shifted timestamps, then chapters and the trailer, and flushes before
 * the file size is read.
 */
package com.talsatix.desktop.record

import com.talsatix.desktop.audio.ffmpeg.AvioBridge
import com.talsatix.desktop.audio.ffmpeg.AvioCallbacks
import com.talsatix.desktop.audio.ffmpeg.avErr
import com.talsatix.desktop.audio.ffmpeg.lockedOptions
import com.talsatix.desktop.audio.http.FileByteSource
import com.talsatix.desktop.platform.OcLog

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

import org.bytedeco.ffmpeg.avformat.AVChapter
import org.bytedeco.ffmpeg.avformat.AVFormatContext
import org.bytedeco.ffmpeg.avformat.AVIOContext
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int
import org.bytedeco.ffmpeg.avformat.Write_packet_Pointer_BytePointer_int
import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.avutil.AVRational
import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avformat
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Loader
import org.bytedeco.javacpp.Pointer
import org.bytedeco.javacpp.PointerPointer

/**
 * Joins recorded parts into Matroska files by remuxing, one output per run of consecutive parts
 * with identical codec, sample rate and channel count. Timestamps are shifted so they stay
 * monotonic across the whole join.
 */
object RecordingFinalizer {

    /**
     * Returns one FinalItem per group in order, or fewer when later items fail. For example, parts
     * A(opus, 48000, 2), B(opus, 48000, 2) and C(aac, 44100, 1) give groups [A, B] and [C],
     * written to recording.mka and recording-2.mka. totalMs is passed on only when there is a
     * single group.
     */
    fun finalize(dir: Path, parts: List<Path>, markers: List<MarkerRow>, totalMs: Long): List<FinalItem> {
        // Probe each part; unreadable parts are logged (kind only) and dropped.
        val probes = parts.mapNotNull {
            runCatching { probe(it) }
                .onFailure { th -> OcLog.line("record", "part unreadable kind=${th.javaClass.simpleName}") }
                .getOrNull()
        }
        // This also throws when parts is empty.
        if (probes.isEmpty()) error("no readable part")

        // Group consecutive parts with identical codec/rate/channels — one output each.
        val groups = mutableListOf<MutableList<Probe>>()
        for (p in probes) {
            val g = groups.lastOrNull()
            // Only neighbouring parts are merged, so the sequence A, C, A yields three outputs.
            // Comparing with the group's first probe is enough because every member matches it.
            if (g == null || g.first().codecId != p.codecId || g.first().rate != p.rate || g.first().channels != p.channels) {
                groups.add(mutableListOf(p))
            } else {
                g.add(p)
            }
        }

        val items = mutableListOf<FinalItem>()
        for ((n, g) in groups.withIndex()) {
            val out = dir.resolve(if (n == 0) "recording.mka" else "recording-${n + 1}.mka")
            // Only the first item gets chapters, from the non-blank TITLE markers.
            val marks = if (n == 0) markers.filter { it.kind == MarkerKind.TITLE && !it.text.isNullOrBlank() } else emptyList()
            try {
                // With several items, the first one ends where its own media ends.
                items += remux(g, out, marks, totalMs.takeIf { groups.size == 1 })
            } catch (t: Throwable) {
                // The partial output is deleted; a failed first item is rethrown,
                // later items are logged and skipped.
                runCatching { Files.deleteIfExists(out) }
                if (n == 0) throw t
                OcLog.line("record", "later item failed kind=${t.javaClass.simpleName}")
            }
        }
        return items
    }

    /**
     * Stream facts read from one part; codecId, rate and channels decide grouping, and codec is
     * the display name copied into the FinalItem.
     */
    private class Probe(val part: Path, val codecId: Int, val rate: Int, val channels: Int, val codec: String)

    /**
     * Owns the read source, its AVIO bridge and the FFmpeg contexts for one file. open must
     * succeed before ctx or audio are used, and close must be called even when open throws.
     */
    private class Input(val part: Path) {
        val src = FileByteSource(part)
        val bridge = AvioBridge(src, { false }, { }, true)
        var pb: AVIOContext? = null
        var ctx: AVFormatContext? = null
        var audio: Int = -1

        fun open(): Input {
            // A 32768-byte read buffer with the write flag at 0 and no write callback, so the
            // context only reads and seeks through the bridge.
            val buf = BytePointer(avutil.av_malloc(32768L))
            pb = avformat.avio_alloc_context(buf, 32768, 0, bridge.opaque,
                AvioCallbacks.read, null, AvioCallbacks.seek)
            val c = avformat.avformat_alloc_context()
            ctx = c
            c.pb(pb)
            val opts = lockedOptions()
            // The URL is empty because all I/O goes through the custom pb. The options are freed
            // whether or not the open succeeds, and an exception captured by the bridge is
            // preferred over the FFmpeg error code.
            val r = avformat.avformat_open_input(c, "", null, opts)
            avutil.av_dict_free(opts)
            if (r < 0) throw (bridge.error ?: IOException("open: ${avErr(r)}"))
            val r2 = avformat.avformat_find_stream_info(c, null as PointerPointer<*>?)
            if (r2 < 0) throw (bridge.error ?: IOException("stream info: ${avErr(r2)}"))
            // The first audio stream is chosen. audio stays -1 when there is none, which makes
            // open throw.
            for (i in 0 until c.nb_streams()) {
                if (c.streams(i).codecpar().codec_type() == avutil.AVMEDIA_TYPE_AUDIO) { audio = i; break }
            }
            if (audio < 0) throw IOException("no audio stream")
            return this
        }

        fun close() {
            runCatching {
                // avformat_close_input takes a pointer to the context pointer, so the context is
                // wrapped in a one-slot PointerPointer.
                ctx?.let { val pp = PointerPointer<AVFormatContext>(1); pp.put(0, it); avformat.avformat_close_input(pp) }
            }
            pb?.let {
                runCatching {
                    // This frees whatever buffer the context holds at close time and clears the
                    // field so the context no longer points at freed memory.
                    avutil.av_free(it.buffer()); it.buffer(null); avformat.avio_context_free(it)
                }
            }
            bridge.release()
            src.close()
        }
    }

    /**
     * Any failure propagates after the input is closed, and finalize then drops the part.
     */
    private fun probe(part: Path): Probe {
        val i = Input(part)
        try {
            i.open()
            val st = i.ctx!!.streams(i.audio).codecpar()
            return Probe(part, st.codec_id(), st.sample_rate(), st.ch_layout().nb_channels(),
                avcodec.avcodec_get_name(st.codec_id()).string)
        } finally {
            i.close()
        }
    }

    /** Media duration, chapter titles and codec name of a file, from its own container metadata. */
    class Inspect(val durationMs: Long, val chapterTitles: List<String>, val codec: String)
    /**
     * Chapters without a title yield an empty string.
     */
    fun inspect(file: Path): Inspect {
        val i = Input(file)
        try {
            i.open()
            val c = i.ctx!!
            val titles = (0 until c.nb_chapters()).map { n ->
                val e = avutil.av_dict_get(c.chapters(n).metadata(), "title", null, 0)
                e?.value()?.string ?: ""
            }
            // The container duration is in FFmpeg's microsecond time base, so dividing by 1000
            // gives milliseconds: 5000000 becomes 5000.
            val dur = c.duration() / 1000
            val codec = avcodec.avcodec_get_name(c.streams(i.audio).codecpar().codec_id()).string
            return Inspect(dur, titles, codec)
        } finally {
            i.close()
        }
    }

    // -- output write bridge: a seekable file behind custom AVIO callbacks ----------------

    private class OutFile(path: Path) {
        /**
         * An existing file is truncated so no stale bytes remain past the new content.
         */
        val raf = RandomAccessFile(path.toFile(), "rw").apply { setLength(0) }
        /** This instance's key in [outs]; the address of a live allocation is unique. */
        val opaque = BytePointer(1L)
        /**
         * A reusable transfer array, replaced by a larger one when a write exceeds it.
         */
        var tmp = ByteArray(32768)

        /**
         * The instance stays reachable from the callbacks until release removes it.
         */
        init { outs[opaque.address()] = this }

        /**
         * Native bytes are copied into the heap array and then written at the current file
         * pointer. It returns n on success or -5 on an IOException.
         */
        fun put(b: BytePointer, n: Int): Int {
            if (n > tmp.size) tmp = ByteArray(n)
            b.get(tmp, 0, n)
            return try {
                raf.write(tmp, 0, n)
                n
            } catch (e: IOException) {
                -5                                               // AVERROR(EIO)
            }
        }

        /**
         * It returns the new position, or the file size for a size query, or -1 on an IOException.
         * For example, whence 1 with offset -4 at position 100 seeks to 96 and returns 96.
         */
        fun move(offset: Long, whence: Int): Long = try {
            if ((whence and 0x10000) != 0) { raf.length() } else {  // AVSEEK_SIZE
                val target = when (whence and 0xfff) {
                    0 -> offset                                  // SEEK_SET
                    1 -> raf.filePointer + offset                // SEEK_CUR
                    else -> raf.length() + offset                // SEEK_END
                }
                raf.seek(target)
                target
            }
        } catch (e: IOException) { -1L }

        /**
         * The entry is removed before the opaque pointer is freed, so a later allocation that
         * reuses the address cannot be matched to this instance.
         */
        fun release() {
            outs.remove(opaque.address())
            opaque.deallocate()
            runCatching { raf.close() }
        }
    }

    /**
     * Shared by every OutFile and the two callback objects; the opaque pointer that FFmpeg passes
     * back selects the target file.
     */
    private val outs = ConcurrentHashMap<Long, OutFile>()
    private val writeCb = object : Write_packet_Pointer_BytePointer_int() {
        override fun call(opaque: Pointer?, b: BytePointer, n: Int): Int =
            opaque?.let { outs[it.address()]?.put(b, n) } ?: -5
    }
    private val seekCb = object : Seek_Pointer_long_int() {
        override fun call(opaque: Pointer?, offset: Long, whence: Int): Long =
            opaque?.let { outs[it.address()]?.move(offset, whence) } ?: -1L
    }

    private val exitCode = -1414092869

    // -- the remux pass --------------------------------------------------------------------

    private fun remux(group: List<Probe>, out: Path, titles: List<MarkerRow>, totalMs: Long?): FinalItem {
        val of = OutFile(out)
        val oc = AVFormatContext(null)
        // The muxer is selected by the name "matroska".
        if (avformat.avformat_alloc_output_context2(oc, null, "matroska", null) < 0) error("no matroska muxer")
        // The write flag is 1 and there is no read callback. Writes and seeks reach the OutFile
        // through of.opaque.
        val pb = avformat.avio_alloc_context(BytePointer(avutil.av_malloc(32768L)),
            32768, 1, of.opaque, null, writeCb, seekCb)
        oc.pb(pb)

        var inp: Input? = null
        val pkt = avcodec.av_packet_alloc()
        var headerDone = false
        try {
            val g0 = group.first()
            inp = Input(g0.part).open()
            val ost = avformat.avformat_new_stream(oc, null)
            val outTb: AVRational
            // Parameters come from the first part alone, which is valid because every part in the
            // group has the same codec, rate and channels.
            if (avcodec.avcodec_parameters_copy(ost.codecpar(), inp.ctx!!.streams(inp.audio).codecpar()) < 0)
                error("parameters")
            // A zero tag lets the Matroska muxer pick its own codec tag.
            ost.codecpar().codec_tag(0)

            val hr = avformat.avformat_write_header(oc, null as AVDictionary?)
            if (hr < 0) error("write_header: ${avErr(hr)}")
            headerDone = true
            // The time base is read only after the header is written, because writing the header
            // may change the stream's time base.
            outTb = ost.time_base()
            // The first part is closed here and opened again as the loop's first iteration.
            inp.close(); inp = null

            // Concatenate parts, shifting each by the end of the previous one so timestamps stay monotonic.
            var offset = 0L
            for (p in group) {
                inp = Input(p.part).open()
                val ist = inp.ctx!!.streams(inp.audio)
                val inTb = ist.time_base()
                // The part's first timestamp, the smaller of pts and dts, becomes zero, so shifted
                // dts values are not negative.
                var presAnchor = avutil.AV_NOPTS_VALUE
                var read = true
                var written = offset
                while (read) {
                    val r = avformat.av_read_frame(inp.ctx, pkt)
                    if (r < 0) {
                        // Only end of file ends the part; any other read error fails the item.
                        if (r != avutil.AVERROR_EOF) throw (inp.bridge.error ?: IOException("read: ${avErr(r)}"))
                        read = false; continue
                    }
                    if (pkt.stream_index() != inp.audio) { avcodec.av_packet_unref(pkt); continue }
                    // Despite the names, these values are in the input stream's time base. A
                    // missing pts or dts is filled from the other.
                    var presMs = pkt.pts(); var decMs = pkt.dts()
                    if (presMs == avutil.AV_NOPTS_VALUE) presMs = decMs
                    if (decMs == avutil.AV_NOPTS_VALUE) decMs = presMs
                    // Packet duration rescaled to the output time base.
                    val dur = if (pkt.duration() > 0) avutil.av_rescale_q(pkt.duration(), inTb, outTb) else 0L
                    // Packets with no timestamp at all are placed at the current end. Otherwise,
                    // with inTb 1/48000, outTb 1/1000, anchor 0, pts 96000 and offset 5000, the
                    // packet lands at 2000 + 5000 = 7000.
                    val (ppres, pdec) = if (presMs == avutil.AV_NOPTS_VALUE) {
                        written to written
                    } else {
                        if (presAnchor == avutil.AV_NOPTS_VALUE) presAnchor = minOf(presMs, decMs)
                        (avutil.av_rescale_q(presMs - presAnchor, inTb, outTb) + offset) to
                                (avutil.av_rescale_q(decMs - presAnchor, inTb, outTb) + offset)
                    }
                    // pos -1 marks the byte position as unknown, and index 0 is the only output
                    // stream.
                    pkt.pts(ppres); pkt.dts(pdec); pkt.duration(dur); pkt.pos(-1); pkt.stream_index(0)
                    // This tracks the latest packet end: ppres 6980 with dur 20 moves written to
                    // 7000.
                    written = maxOf(written, ppres + dur)

                    // The packet is unreferenced before the error check, so it is released on
                    // failure too.
                    val w = avformat.av_interleaved_write_frame(oc, pkt)
                    avcodec.av_packet_unref(pkt)
                    if (w < 0) error("write_frame: ${avErr(w)}")
                }
                offset = written                                 // where the NEXT part continues
                inp.close(); inp = null
            }

            // The joined length is converted from the output time base to milliseconds.
            val itemMs = avutil.av_rescale_q(offset, outTb, AVRational().num(1).den(1000))
            // Chapters from the title markers, set once the item's own length is known (Matroska
            // writes chapters set after the header with the trailer). They end at the recording's
            // end, or at the item's own end when it is only a part; a marker past it is left out.
            val endMs = totalMs ?: itemMs
            val chapters = addChapters(oc, titles.filter { it.atMs < endMs }, endMs)
            val tr = avformat.av_write_trailer(oc)
            if (tr < 0) error("write_trailer: ${avErr(tr)}")
            // The flush pushes buffered bytes into the file before Files.size reads its length.
            avformat.avio_flush(pb)
            val chapCount = chapters

            // The FinalItem records the output path, its source parts, length in ms, codec name,
            // file size and chapter count.
            return FinalItem(out, group.map { it.part }, itemMs,
                group.first().codec, Files.size(out), chapCount)
        } finally {
            // Cleanup runs on success and on failure: the open input, the packet, the AVIO buffer
            // and context, and the format context, and finally the OutFile, which closes the file.
            inp?.close()
            avcodec.av_packet_free(pkt)
            if (!headerDone) runCatching { }
            runCatching {
                avutil.av_free(pb.buffer()); pb.buffer(null); avformat.avio_context_free(pb)
            }
            runCatching { avformat.avformat_free_context(oc) }
            of.release()
        }
    }

    /** Adds chapters from TITLE markers; intervals end at the next mark or the item end. */
    private fun addChapters(oc: AVFormatContext, titles: List<MarkerRow>, totalMs: Long): Int {
        if (titles.isEmpty()) return 0
        // The array holds one 8-byte pointer per chapter and is zero-filled, as is each chapter
        // struct.
        val arr = PointerPointer<AVChapter>(avutil.av_mallocz(8L * titles.size))
        for ((i, m) in titles.withIndex()) {
            val ch = AVChapter(avutil.av_mallocz(Loader.sizeof(AVChapter::class.java).toLong()))
            // Each chapter ends where the next marker in list order starts, and the last one ends
            // at totalMs. The list is not sorted here.
            val end = titles.getOrNull(i + 1)?.atMs ?: totalMs
            ch.id(i + 1L)
            ch.time_base().num(1).den(1000)
            ch.start(m.atMs)
            // A chapter is at least 1 ms long, so two markers at 0 give the first chapter the
            // range 0 to 1.
            ch.end(maxOf(end, m.atMs + 1))
            val md = AVDictionary(null)
            avutil.av_dict_set(md, "title", m.text, 0)
            ch.metadata(md)
            arr.put(i.toLong(), ch)
        }
        // The array is handed to the context, and its count must match the number of chapters
        // filled in.
        oc.chapters(arr)
        oc.nb_chapters(titles.size)
        return titles.size
    }
}
