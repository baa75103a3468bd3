package com.talsatix.desktop.transcribe.engine

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Exactly one Whisper window. */
internal const val WINDOW_S = 30
/**
 * 30 s at 16000 samples per second gives 480000 samples.
 */
internal const val WINDOW_SAMPLES = WINDOW_S * 16000

/** A direct, native-order float buffer holding at least one element. */
internal fun directFloats(n: Int): FloatBuffer = ByteBuffer
    .allocateDirect(maxOf(n, 1) * Float.SIZE_BYTES)
    .order(ByteOrder.nativeOrder())
    .asFloatBuffer()
