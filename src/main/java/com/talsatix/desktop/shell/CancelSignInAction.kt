/*
 * Exposes the desktop app's sign-in cancellation as a zero-argument function value.
 */
package com.talsatix.desktop.shell

import com.talsatix.desktop.session.DesktopApp

internal class CancelSignInAction(private val app: DesktopApp) : () -> Unit {
    override fun invoke() {
        app.cancelSignIn()
    }
}
