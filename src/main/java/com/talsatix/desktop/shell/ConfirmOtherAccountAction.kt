/*
 * Adapts the app's other-account confirmation to a Boolean-taking function value.
 */
package com.talsatix.desktop.shell

import com.talsatix.desktop.session.DesktopApp

internal class ConfirmOtherAccountAction(private val app: DesktopApp) : (Boolean) -> Unit {
    override fun invoke(confirmed: Boolean) {
        // Forwards the flag unchanged, whether true or false.
        app.confirmOtherAccount(confirmed)
    }
}
