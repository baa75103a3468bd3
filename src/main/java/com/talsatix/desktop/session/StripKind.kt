package com.talsatix.desktop.session

/** Which state the sign-in stripe shows. */
enum class StripKind {
    /**
     * Rendered with no texts or actions, when idle with no session.
     */
    HIDDEN,
    SIGNED_OUT,
    WAITING,
    BROWSER_FAILED,
    EXPIRED,
    INTERRUPTED,
    FAILED,
    REVOKED,
    OTHER_ACCOUNT,
    SIGNED_IN,
    UNSENT,
    REVOKE_PENDING,
    UNAVAILABLE,
}
