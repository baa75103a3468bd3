package com.talsatix.desktop.seal

import com.talsatix.shared.auth.Sealer

/** Where sealed secrets are kept: under the OS keyring, or in memory until quit. */
enum class SealMode { KEYRING, MEMORY }

/** The sealer chosen at start, with its mode and the keyring's state. */
data class SealerChoice(val sealer: Sealer, val mode: SealMode, val reason: KeyringReason)
