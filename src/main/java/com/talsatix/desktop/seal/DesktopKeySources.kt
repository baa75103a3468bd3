package com.talsatix.desktop.seal

import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import java.nio.file.Path

/**
 * Builds the desktop [KeySource] for the running OS and chooses the sealer tier.
 * The OS bindings are injectable factories so each branch (Linux Secret Service,
 * macOS Keychain, Windows DPAPI, unsupported OS) can be driven with stand-in bindings.
 */
object DesktopKeySources {

    /**
     * Pick the [KeySource] for this OS with the real JNA bindings. `os.name` dispatch:
     *  - Linux `linux` → [SecretServiceKeySource] over [SecretBinding].
     *  - macOS `mac`/`darwin` → [KeychainKeySource] over [SecItemApi].
     *  - Windows `windows` → [DpapiKeySource] over [DpapiApi] (file at
     *    `<authDir>/seal-key.dpapi`).
     *  - else → [NoKeySource] (UNSUPPORTED_OS) ⇒ chooser falls back to the memory tier.
     *
     * [osName] is lowercased once and shared by every `contains` dispatch.
     */
    fun forOs(osName: String, authDir: Path, label: String): KeySource =
        forOs(
            osName = osName,
            authDir = authDir,
            label = label,
            linux = { JnaLibSecret() },
            mac = { JnaSecItem() },
            windows = { JnaDpapi() },
        )

    /** Test seam: inject only the Linux [SecretBinding] factory; the auth dir is a
     *  placeholder path. */
    internal fun forOs(osName: String, label: String, binding: () -> SecretBinding): KeySource =
        forOs(osName = osName, authDir = Path.of("unused"), label = label,
            linux = binding, mac = { JnaSecItem() }, windows = { JnaDpapi() })

    /** Full injectable factory. Each factory is invoked lazily, only on its own `os.name`
     *  branch, inside a [LazyKeySource]. */
    internal fun forOs(
        osName: String,
        authDir: Path,
        label: String,
        linux: () -> SecretBinding,
        mac: () -> SecItemApi,
        windows: () -> DpapiApi,
    ): KeySource {
        // Lowercasing lets values like "Linux", "Mac OS X" or "Windows 11" match. Branches are
        // tested in order and the first match wins.
        val os = osName.lowercase()
        return when {
            // The factory runs only inside LazyKeySource, so bindings for the other OSes are never
            // constructed.
            os.contains("linux") -> LazyKeySource(typeTag = "secret-service") {
                SecretServiceKeySource(linux(), label)
            }
            os.contains("mac") || os.contains("darwin") -> LazyKeySource(typeTag = "keychain") {
                KeychainKeySource(mac(), label)
            }
            os.contains("windows") -> LazyKeySource(typeTag = "dpapi") {
                // The DPAPI-protected key lives as a file under authDir rather than in an OS
                // store.
                DpapiKeySource(windows(), authDir.resolve("seal-key.dpapi"))
            }
            else -> NoKeySource(KeyringReason.UNSUPPORTED_OS)
        }
    }

    /** The boot chooser: probe the keyring once and return the sealer together with the
     *  startup mode and reason. */
    fun choose(source: KeySource): SealerChoice {
        OcThreads.assertNotMain() // the keyring probe may block — never Main
        return when (val probe = source.load()) {
            is KeyLoad.Found -> {
                // The probe only checks presence; wipe the loaded key bytes.
                probe.key.fill(0)
                // The probe bytes were wiped, so the sealer loads the key again on its first seal
                // or open.
                SealerChoice(AesGcmSealer(source), SealMode.KEYRING, KeyringReason.AVAILABLE)
            }
            // Missing is still ready: the first seal creates the key. Only UNAVAILABLE
            // falls back to memory mode.
            KeyLoad.Missing -> SealerChoice(AesGcmSealer(source), SealMode.KEYRING, KeyringReason.AVAILABLE)
            KeyLoad.Unavailable -> {
                // A source that failed but still reports AVAILABLE is logged as NO_SERVICE, so
                // memory mode never shows reason AVAILABLE.
                val reason = source.reason.takeIf { it != KeyringReason.AVAILABLE } ?: KeyringReason.NO_SERVICE
                OcLog.line("OcSeal", "mode=memory reason=$reason kind=${source.kind}")
                SealerChoice(MemorySealer(), SealMode.MEMORY, reason)
            }
        }
    }
}
