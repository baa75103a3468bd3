package com.talsatix.desktop.audio.ffmpeg

import java.util.concurrent.ConcurrentHashMap
import org.bytedeco.ffmpeg.avformat.Read_packet_Pointer_BytePointer_int
import org.bytedeco.ffmpeg.avformat.Seek_Pointer_long_int
import org.bytedeco.javacpp.BytePointer
import org.bytedeco.javacpp.Pointer

/**
 * Process-wide routing for the custom-AVIO callbacks: each callback looks up its [AvioBridge]
 * by the address of the opaque pointer it is given, so several bridges can be open at once.
 */
object AvioCallbacks {
    /**
     * A concurrent map, because callbacks look bridges up on native threads while bridges register
     * and release elsewhere.
     */
    internal val bridges = ConcurrentHashMap<Long, AvioBridge>()

    val read = object : Read_packet_Pointer_BytePointer_int() {
        override fun call(opaque: Pointer?, buf: BytePointer, size: Int): Int {
            // A null opaque, or one whose bridge was released, gets EIO instead of reaching a
            // freed bridge.
            val b = opaque?.let { bridges[it.address()] } ?: return -5
            return b.doRead(buf, size)
        }
    }
    val seek = object : Seek_Pointer_long_int() {
        override fun call(opaque: Pointer?, offset: Long, whence: Int): Long {
            // An unknown opaque makes the seek fail with -1.
            val b = opaque?.let { bridges[it.address()] } ?: return -1L
            return b.doSeek(offset, whence)
        }
    }
}
