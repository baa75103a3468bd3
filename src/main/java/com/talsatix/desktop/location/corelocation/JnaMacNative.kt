package com.talsatix.desktop.location.corelocation

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * [MacNative] real por cima de [OcLocLib]: traduz os callbacks JNA (C),
 * assíncronos, em chamadas síncronas.
 *
 * Callbacks JNA:
 *  - Uma interface `: Callback` é passada ao dylib como ponteiro de função C;
 *    o dylib chama de volta mais tarde (em outra thread) e o JNA invoca o
 *    `invoke` da instância Kotlin.
 *  - O `Callback` NÃO impede o coletor de lixo de recolher a instância. Se o
 *    GC a recolher antes do dylib chamar de volta, o ponteiro fica inválido.
 *    Por isso `pinned`: a instância fica referenciada até o callback chegar.
 *
 * Semáforos:
 *  - `Semaphore(0)` começa sem permissões; o callback grava `result` e chama
 *    `gate.release()`.
 *  - a thread que chama espera em `gate.tryAcquire(timeoutMs + 1000)`: se o
 *    callback não chegar nesse prazo, retorna `null` em vez de ficar presa.
 */
class JnaMacNative(
    private val lib: OcLocLib,
) : MacNative {
    // Ancoragem de GC das instâncias de callback em voo; cada uma se remove
    // quando o callback chega.
    private val pinned = ConcurrentHashMap.newKeySet<Any>()

    /** Leitura pura (sem diálogo). */
    override fun status(): Int = lib.oc_loc_status()

    /**
     * Dispara o diálogo do SO e bloqueia até o status final. Retorna `null`
     * se o callback não chegar dentro de `timeoutMs + 1000 ms`.
     */
    override fun request(timeoutMs: Long): Int? {
        val gate = Semaphore(0)
        val result = AtomicInteger(0)
        lateinit var cb: StatusCb

        // lateinit lets the lambda reference itself to remove its own anchor.
        cb =
            StatusCb { status ->
                result.set(status)
                pinned.remove(cb) // callback disparado, libera a âncora
                gate.release()
            }
        // Pinned before the native call, so it survives even an immediate callback; after a local
        // timeout it stays pinned until the callback arrives.
        pinned.add(cb)
        lib.oc_loc_request(cb)

        // Waits one second beyond the native timeout, e.g. 5000 → 6000 ms.
        return if (gate.tryAcquire(timeoutMs + 1000, TimeUnit.MILLISECONDS)) {
            result.get()
        } else {
            null
        }
    }

    /**
     * Localização pontual de um disparo, bloqueando no mesmo molde
     * (timeout nativo + 1 s). Retorna `null` se o callback não chegar a tempo.
     */
    override fun fix(timeoutMs: Long): MacFix? {
        val gate = Semaphore(0)
        val result = AtomicReference<MacFix?>(null)
        lateinit var cb: FixCb

        cb =
            FixCb { ok, lat, lng, age, status ->
                result.set(MacFix(ok == 1, lat, lng, age, status))
                pinned.remove(cb) // callback disparado, libera a âncora
                gate.release()
            }
        pinned.add(cb)
        // The C side takes an int: 0 or negatives become 1 ms, values above Int.MAX_VALUE are
        // clipped; the local wait still uses the raw timeoutMs.
        lib.oc_loc_fix(timeoutMs.coerceIn(1, Int.MAX_VALUE.toLong()).toInt(), cb)

        return if (gate.tryAcquire(timeoutMs + 1000, TimeUnit.MILLISECONDS)) {
            result.get()
        } else {
            null
        }
    }
}
