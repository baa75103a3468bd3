package com.talsatix.desktop.audio.ffmpeg

/** FFmpeg failure carrying its formatted library error (av_strerror). */
class DecodeException(message: String) : Exception(message)
