package com.talsatix.desktop.audio.ffmpeg

import com.talsatix.desktop.audio.http.ByteSource
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer

/**
 * [ByteSource] behind FFmpeg's custom-AVIO callbacks. A blocked read is bounded by checking
 * [cancelled] every [SLICE_MS] of waiting, so a cancelled decode leaves the read within one slice.
 * Constructing the bridge registers it in [AvioCallbacks.bridges]; [release] unregisters it
 * before the opaque pointer is freed, so a callback never sees a freed address.
 */
/** AVERROR_EXIT = -(MKTAG('E','X','I','T')) — a cancelled read must return this, never 0/EOF. */
const val AVERROR_EXIT_CODE = -('E'.code or ('X'.code shl 8) or ('I'.code shl 16) or ('T'.code shl 24))

class AvioBridge(
    private val src: ByteSource,
    private val cancelled: () -> Boolean,
    /** Milliseconds waited so far in the current read (0 = data arrived again). */
    private val onWaited: (Long) -> Unit,
    val seekable: Boolean
) {
    /** Error thrown by the source during a callback. It may not escape into the native callback
     *  thread, so it is kept here for the decode loop to report. */
    @Volatile var error: Throwable? = null
        private set
    private var pos = 0L
    private val tmp = ByteArray(32 * 1024)
    /** Opaque pointer whose address keys this bridge in [AvioCallbacks.bridges]. */
    val opaque = BytePointer(1L)
    init { AvioCallbacks.bridges[opaque.address()] = this }

    /** Unregister first, free second — after this the opaque is unreachable. */
    fun release() {
        AvioCallbacks.bridges.remove(opaque.address())
        opaque.deallocate()
    }

    internal fun doRead(buf: BytePointer, size: Int): Int {
        var waited = 0L
        try {
            while (!cancelled()) {
                // Each read waits at most SLICE_MS, so cancellation is rechecked every 50 ms. A
                // read returns at most tmp.size (32 KiB) bytes, even when FFmpeg asks for more.
                val n = src.read(tmp, 0, minOf(size, tmp.size), SLICE_MS)
                if (n > 0) {
                    buf.put(tmp, 0, n)
                    pos += n
                    // The clear signal is sent only if a wait was reported, so listeners see a
                    // stall end exactly once.
                    if (waited > 0) onWaited(0L)
                    return n
                }
                if (n < 0) return avutil.AVERROR_EOF()
                // 0 = nothing yet; a source at its known end reports EOF instead of waiting.
                if (src.atBoundary()) return avutil.AVERROR_EOF()
                // The wait total grows by one slice per empty read, e.g. 150 after three empty
                // reads.
                waited += SLICE_MS
                onWaited(waited)
            }
            // The loop ended by cancellation. FFmpeg gets AVERROR_EXIT so it aborts instead of
            // treating the stream as finished.
            return AVERROR_EXIT_CODE
        } catch (t: Throwable) {
            // Errors raised while cancelling are expected, so they are neither recorded nor
            // reported as EIO.
            if (!cancelled()) error = t
            return if (cancelled()) AVERROR_EXIT_CODE else -5 /* AVERROR(EIO) */
        }
    }

    internal fun doSeek(offset: Long, whence: Int): Long {
        try {
            // AVSEEK_SIZE only asks for the total size and leaves pos unchanged.
            if (whence and 0x10000 != 0) return src.size   // AVSEEK_SIZE
            val target = when (whence and 0xfff) {        // SEEK_SET / SEEK_CUR / SEEK_END
                0 -> offset
                1 -> pos + offset
                // SEEK_END needs a non-negative size; an unknown size fails the seek with -1.
                2 -> (src.size.takeIf { it >= 0 } ?: return -1L) + offset
                else -> return -1L
            }
            if (target == pos) return target   // already there: no seek needed
            val r = src.seek(target)
            // A failed seek keeps the old pos, so SEEK_CUR still counts from the last good
            // position.
            if (r >= 0) pos = r
            return r
        } catch (t: Throwable) {
            if (!cancelled()) error = t
            return -1L
        }
    }

    companion object { const val SLICE_MS = 50L }
}
