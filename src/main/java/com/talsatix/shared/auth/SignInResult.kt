package com.talsatix.shared.auth

/** The outcome of completing a sign-in. */
sealed interface SignInResult {
    data class SignedIn(val account: SignedInAccount) : SignInResult

    /** The account differs from the one whose data is on this computer: the user must confirm. */
    data class NeedsConfirm(val account: SignedInAccount) : SignInResult

    /** [key] names the message; [codeExpired] when the code or flow lapsed. */
    data class Failed(val key: String, val codeExpired: Boolean) : SignInResult

    /** No result: the return never completed. */
    data object Dropped : SignInResult
}
