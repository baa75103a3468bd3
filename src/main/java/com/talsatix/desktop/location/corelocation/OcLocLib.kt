package com.talsatix.desktop.location.corelocation

import com.sun.jna.Library

/**
 * Mapeamento JNA da `liboclocation.dylib` (geolocalização do macOS).
 *
 * Os callbacks podem ser chamados de qualquer thread; as instâncias passadas
 * precisam ficar referenciadas até a chamada de volta (ver [JnaMacNative]).
 */
interface OcLocLib : Library {
    /** Status atual (−1 = indisponível). */
    fun oc_loc_status(): Int

    /**
     * Dispara o diálogo nativo de permissão e reporta o status final.
     */
    fun oc_loc_request(done: StatusCb)

    /**
     * Localização pontual de um disparo, com o timeout em ms.
     */
    fun oc_loc_fix(
        timeoutMs: Int,
        done: FixCb,
    )
}
