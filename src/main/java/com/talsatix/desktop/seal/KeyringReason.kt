package com.talsatix.desktop.seal

/**
 * Why the credential store is or is not being used.
 */
enum class KeyringReason {
    /** The keyring works. */
    AVAILABLE,

    /** The keyring's native library could not be loaded or used. */
    NO_LIBRARY,

    /** The keyring could not be reached, or failed for another reason. */
    NO_SERVICE,

    /** The keyring is there and will not open: locked, denied or canceled. */
    LOCKED,

    /**
     * A call did not answer inside its deadline, or an earlier call was
     * still running.
     */
    TIMEOUT,

    /** There is no OS store for this OS. */
    UNSUPPORTED_OS,
}
