package com.talsatix.desktop.audio.ffmpeg

// Argumentos de filtros de ffmpeg.
const val CLEAR_HIGHPASS = "f=90:p=2"
const val CLEAR_MUD = "f=300:t=q:w=1:g=-2"
const val CLEAR_PRESENCE = "f=3000:t=q:w=1:g=4"
const val EVEN_ARGS = "p=0.7:e=4:c=2:t=0.02:r=0.0005:f=0.001:l=1"
const val LIMIT_BOOST = "limit=0.95"
const val LIMIT_PLAIN = "limit=0.95:level=0"

/**
 * Factores de atempo para una velocidad: por debajo de 0.5 o por encima de 2
 * se ENCADENAN dos factores.
 */
fun tempoFactors(speed: Float): List<Float> = when {
    // Each pair of factors multiplies back to speed, e.g. 0.4 gives [0.5, 0.8].
    speed < 0.5f -> listOf(0.5f, speed / 0.5f)
    speed > 2.0f -> listOf(2.0f, speed / 2.0f)   // 2.5 → [2.0, 1.25]
    else -> listOf(speed)
}
