package com.talsatix.shared.auth

/**
 * A browser sign-in in progress: the [state] the return must carry, the PKCE [verifier] the code
 * exchange proves the flow with, and when the flow lapses.
 */
class PendingFlow(val state: String, val verifier: String, val expiresAtMs: Long) {
    override fun toString(): String = "PendingFlow(redacted)"
}
