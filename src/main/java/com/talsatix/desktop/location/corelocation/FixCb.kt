package com.talsatix.desktop.location.corelocation

import com.sun.jna.Callback

/**
 * Callback do one-shot de posição:
 * `oc_loc_fix(timeoutMs, (ok, lat, lng, ageMs, status))`.
 *
 * `ok == 1` → fix na mão (lat/lng em graus, idade em ms). `ok == 0`
 * traz em `status` o código que explica o porquê.
 */
fun interface FixCb : Callback {
    /**
     * Order and types must match the C callback signature; JNA maps by position.
     */
    fun invoke(
        ok: Int,
        lat: Double,
        lng: Double,
        ageMs: Long,
        status: Int,
    )
}
