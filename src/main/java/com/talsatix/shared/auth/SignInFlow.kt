package com.talsatix.shared.auth

/** The rules a browser return must meet to belong to the flow in progress. */
object SignInFlow {
    /** The sign-in page opened on account creation. */
    fun signupUrl(url: String): String = url + (if ('?' in url) "&" else "?") + "signup=1"

    /** The flow when [state] is its own and it has not lapsed at [nowMs]; else null. */
    fun acceptLink(flow: PendingFlow?, code: String, state: String, nowMs: Long): PendingFlow? =
        flow?.takeIf { code.isNotEmpty() && it.state == state && nowMs <= it.expiresAtMs }

    /** Whether a refusal carrying [state] ends the flow in progress. */
    fun acceptCancel(flow: PendingFlow?, state: String, nowMs: Long): Boolean =
        flow != null && flow.state == state && nowMs <= flow.expiresAtMs
}
