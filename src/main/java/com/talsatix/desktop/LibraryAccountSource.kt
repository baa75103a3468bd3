/*
 * Supplies the library account on demand by asking the desktop app again on each call.
 */
package com.talsatix.desktop

import com.talsatix.desktop.session.DesktopApp
import com.talsatix.shared.store.AccountId

class LibraryAccountSource(private val app: DesktopApp) : () -> AccountId {
    override fun invoke(): AccountId = app.libraryAccount()
}
