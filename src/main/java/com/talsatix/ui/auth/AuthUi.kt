package com.talsatix.ui.auth

import com.talsatix.shared.auth.SessionState

/** A message by its key, with an optional argument to fill in. */
data class Note(val key: String, val arg: String? = null)

/** A question the user must answer before the session goes on. */
sealed interface Confirm {
    /** A sign-in to another account than the one whose data is here; [note] names it. */
    data class OtherAccount(val note: Note) : Confirm

    /** Signing out would lose unsent changes. */
    data object SignOut : Confirm
}

/**
 * What the account views show: the [session] (null until first known), an open question, a
 * failure [message] with an optional [secondary] line, a [notice] for the signed-in session,
 * whether a revoke still waits for the server, and whether a call is in flight.
 */
data class AuthUi(
    val session: SessionState? = null,
    val confirm: Confirm? = null,
    val message: Note? = null,
    val secondary: Note? = null,
    val notice: Note? = null,
    val revokePending: Boolean = false,
    val busy: Boolean = false,
)
