package com.talsatix.desktop.shell

import com.talsatix.desktop.session.DesktopApp

/** Starts sign-in with its default arguments. */
internal class StartSignInAction(private val app: DesktopApp) : () -> Unit {
    /**
     * Calls startSignIn with no arguments, so its defaults apply.
     */
    override fun invoke() {
        app.startSignIn()
    }
}
