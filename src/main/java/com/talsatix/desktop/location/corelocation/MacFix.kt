package com.talsatix.desktop.location.corelocation

/**
 * Resultado achatado do one-shot de posição ([MacNative.fix]), sem
 * conhecimento do JNA aqui dentro.
 */
class MacFix(
    val ok: Boolean,
    val lat: Double,
    val lng: Double,
    val ageMs: Long,
    val status: Int,
)
