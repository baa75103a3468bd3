package com.talsatix.desktop.auth

import com.talsatix.shared.auth.SignInResult

/**
 * Outcomes of a [DesktopSignIn] attempt, delivered through its `onEvent`
 * callback.
 */
sealed interface DesktopSignInEvent {
    /** The return was handled; [result] is the sign-in result. */
    data class Finished(val result: SignInResult) : DesktopSignInEvent

    /** The user cancelled on the web page. */
    data object Cancelled : DesktopSignInEvent

    /** No accepted return before the deadline. */
    data object Expired : DesktopSignInEvent

    /** The listener could not be opened, the flow could not begin, or the listener was interrupted. */
    data object Interrupted : DesktopSignInEvent

    /** The browser could not be opened for [url]. */
    data class BrowserFailed(val url: String) : DesktopSignInEvent
}
