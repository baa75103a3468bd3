package com.talsatix.desktop.session

/**
 * The desktop browser sign-in gesture's stage, as the stripe renders it.
 */
sealed interface SignInStage {
    /** No gesture in flight. */
    data object Idle : SignInStage

    /** A gesture is running; sign-in continues in the browser. */
    data object Waiting : SignInStage

    /** The browser could not be opened; [url] is offered as a link to copy. */
    data class BrowserFailed(val url: String) : SignInStage

    /** The gesture expired. */
    data object Expired : SignInStage

    /** The gesture was interrupted. */
    data object Interrupted : SignInStage
}
