package com.talsatix.desktop.location.corelocation

import com.talsatix.desktop.location.NoOsLocator
import com.talsatix.desktop.location.OsAccess
import com.talsatix.desktop.location.OsLocator
import com.talsatix.desktop.location.OsResult
import com.talsatix.shared.nearby.GeoPoint
import com.sun.jna.Native
import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Implementação macOS do [OsLocator] contra o CoreLocation, pela
 * `liboclocation.dylib` (via [OcLocLib]).
 *
 * Cada chamada nativa é limitada do lado de cá por um semáforo (ver
 * [JnaMacNative]): a thread não trava se o callback nunca chegar.
 *
 * Códigos de status do dylib: -1 → UNAVAILABLE, 1/2 → BLOCKED,
 * 3 → GRANTED; os demais dependem da operação.
 */
class MacLocator(
    private val native: MacNative,
    private val open: (String) -> Unit = { url -> Desktop.getDesktop().browse(URI(url)) },
) : OsLocator {
    override val word: String = "corelocation"

    /**
     * Abre o painel Serviços de Localização (Privacidade e Segurança) dos
     * Ajustes; falhas ao abrir são engolidas.
     */
    override val openSettings: (() -> Unit)? = {
        runCatching { open(SETTINGS_URL) }
        Unit
    }

    // Any code other than -1 counts as available, including blocked or unrecognized ones.
    override fun available(): Boolean = native.status() != -1

    /** Status cru SEM pedir diálogo. */
    override fun status(): OsAccess? =
        when (native.status()) {
            -1 -> OsAccess.UNAVAILABLE
            1, 2 -> OsAccess.BLOCKED
            3 -> OsAccess.GRANTED
            else -> OsAccess.UNKNOWN
        }

    override fun request(timeoutMs: Long): OsResult {
        val status = native.request(timeoutMs)
        return when {
            // null means the local wait expired; reported as UNKNOWN, never as DENIED.
            status == null -> OsResult(OsAccess.UNKNOWN)
            status == -1 -> OsResult(OsAccess.UNAVAILABLE)
            status == 0 -> OsResult(OsAccess.DENIED)
            status == 1 || status == 2 -> OsResult(OsAccess.BLOCKED)
            status == 3 -> OsResult(OsAccess.GRANTED)
            else -> OsResult(OsAccess.UNKNOWN)
        }
    }

    /**
     * Lê o status atual e, só quando autorizado (3), pede um fix pontual ao
     * dylib.
     */
    override fun locate(timeoutMs: Long): OsResult =
        when (native.status()) {
            -1 -> OsResult(OsAccess.UNAVAILABLE)
            0 -> OsResult(OsAccess.DENIED)
            1, 2 -> OsResult(OsAccess.BLOCKED)
            // Only status 3 reaches the native fix call; every other status returns without one.
            3 -> fixResult(native.fix(timeoutMs))
            else -> OsResult(OsAccess.UNKNOWN)
        }

    /** Converte o [MacFix] do lado nativo num [OsResult]. */
    private fun fixResult(f: MacFix?): OsResult =
        when {
            // o dylib não respondeu no timeout local
            f == null -> {
                OsResult(OsAccess.UNKNOWN)
            }

            // ok takes precedence; lat, lng and ageMs are read only on success.
            f.ok -> {
                OsResult(OsAccess.GRANTED, GeoPoint(f.lat, f.lng), f.ageMs)
            }

            // A failed fix reuses the status codes; 0 and unrecognized codes end as UNKNOWN.
            f.status == 1 || f.status == 2 -> {
                OsResult(OsAccess.BLOCKED)
            }

            f.status == -1 -> {
                OsResult(OsAccess.UNAVAILABLE)
            }

            else -> {
                OsResult(OsAccess.UNKNOWN)
            }
        }

    companion object {
        /** Deep-link nativo dos Serviços de Localização. */
        const val SETTINGS_URL =
            "x-apple.systempreferences:" +
                "com.apple.preference.security?Privacy_LocationServices"

        /** Nome do dylib no diretório de recursos. */
        const val DYLIB = "liboclocation.dylib"

        /**
         * Monta o [OsLocator] contra o dylib em `resourcesDir`. Pasta nula ou
         * vazia, dylib ausente ou falha ao carregar → [NoOsLocator]; na falha,
         * registra só o tipo do erro, sem o caminho.
         */
        fun load(
            resourcesDir: String?,
            log: (component: String, msg: String) -> Unit,
        ): OsLocator {
            // Null or blank dir, a missing file or a directory with the dylib's name all yield
            // null.
            val file =
                resourcesDir
                    ?.takeIf { it.isNotBlank() }
                    ?.let { File(it, DYLIB) }
                    ?.takeIf { it.isFile }
            if (file == null) {
                log("location", "os dylib=missing")
                return NoOsLocator
            }
            return try {
                // Throwable is caught because load failures such as UnsatisfiedLinkError are
                // Errors, not Exceptions.
                val lib = Native.load(file.path, OcLocLib::class.java)
                MacLocator(JnaMacNative(lib))
            } catch (t: Throwable) {
                // Keeps only a–z of the class name, e.g. UnsatisfiedLinkError →
                // unsatisfiedlinkerror, so no path or message is logged.
                val tipo = t.javaClass.simpleName.lowercase().filter { it in 'a'..'z' }
                log("location", "os dylib=failed type=$tipo")
                NoOsLocator
            }
        }
    }
}
