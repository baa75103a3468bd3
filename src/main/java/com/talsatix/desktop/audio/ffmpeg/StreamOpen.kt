package com.talsatix.desktop.audio.ffmpeg

import org.bytedeco.ffmpeg.avutil.AVDictionary
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacpp.BytePointer

/**
 * Shared stream-open parameters.
 */

/** The demuxers a stream open accepts. */
const val FORMAT_WHITELIST = "mp3,aac,ogg,flac,mov,mp4,m4a,mpegts,wav,matroska,webm"

/** Freshly-built locked open option set (caller frees via av_dict_free). */
fun lockedOptions(): AVDictionary {
    val opts = AVDictionary(null).also {
        avutil.av_dict_set(it, "format_whitelist", FORMAT_WHITELIST, 0)
        // No built-in protocol may be opened, so input arrives only through the AVIO callbacks.
        avutil.av_dict_set(it, "protocol_whitelist", "none", 0)
        // probesize is in bytes (128 KiB); analyzeduration is in microseconds (1 s).
        avutil.av_dict_set(it, "probesize", "131072", 0)
        avutil.av_dict_set(it, "analyzeduration", "1000000", 0)
    }
    return opts
}

/** av_strerror text for [r], followed by the code itself. */
fun avErr(r: Int): String {
    val b = BytePointer(256)
    val arr = ByteArray(256)
    avutil.av_strerror(r, b, 256)
    b.get(arr, 0, 256)
    b.deallocate()
    // The text ends at the first NUL; with none, all 256 bytes are used.
    val n = arr.indexOf(0).let { if (it < 0) 256 else it }
    return String(arr, 0, n, Charsets.UTF_8) + " ($r)"
}
