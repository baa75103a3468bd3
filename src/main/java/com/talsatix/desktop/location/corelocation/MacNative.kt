package com.talsatix.desktop.location.corelocation

/**
 * Porta da geolocalização nativa do macOS (`liboclocation.dylib`).
 *
 * As APIs nativas são assíncronas; a implementação ([JnaMacNative]) as
 * transforma em chamadas bloqueantes com semáforos do lado de cá.
 */
interface MacNative {
    /**
     * Status atual SEM disparar diálogo.
     */
    fun status(): Int

    /**
     * Dispara o diálogo do SO e BLOQUEIA até o status final. Retorna
     * `null` se o lado nativo não responder em `timeoutMs + 1000`.
     */
    fun request(timeoutMs: Long): Int?

    /**
     * Localização pontual de um disparo, bloqueando até o lado nativo
     * responder ou o timeout local (`timeoutMs + 1000`). `null` se nada
     * voltou.
     */
    fun fix(timeoutMs: Long): MacFix?
}
