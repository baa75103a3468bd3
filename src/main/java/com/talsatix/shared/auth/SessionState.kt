package com.talsatix.shared.auth

/** What the session is, as the UI shows it. */
sealed interface SessionState {
    data class SignedIn(val account: SignedInAccount) : SessionState

    /** No token; [reason] says how it went. */
    open class SignedOut(val reason: SignedOutReason) : SessionState {
        override fun equals(other: Any?): Boolean = other?.javaClass == javaClass && (other as SignedOut).reason == reason

        override fun hashCode(): Int = reason.hashCode()

        override fun toString(): String = "SignedOut($reason)"
    }

    /** Signed out with no other account's data left: the device's own library is in use. */
    data object Device : SignedOut(SignedOutReason.SIGNED_OUT)

    data object Unavailable : SessionState
}

/** Why the session is signed out. */
enum class SignedOutReason { SIGNED_OUT, REVOKED }
