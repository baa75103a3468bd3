package com.talsatix.ui.auth

import com.talsatix.ui.strings.OcStr

/** The text for a session message [key], the desktop wording when [desktop]; null when it has none. */
fun sessionStr(key: String, desktop: Boolean): OcStr? = when (key) {
    "auth:signIn.unavailable", "auth:signIn.failed" -> OcStr.sign_in_unavailable
    "auth:signIn.expired" -> if (desktop) OcStr.desktop_sign_in_expired else OcStr.sign_in_again
    "auth:signOut.revokePending" -> if (desktop) OcStr.desktop_sign_in_revoke_pending else null
    else -> null
}
