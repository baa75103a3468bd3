/*
 * Gives the recording code the app's library account as a no-argument function.
 */
package com.talsatix.desktop

import com.talsatix.desktop.session.DesktopApp
import com.talsatix.shared.store.AccountId

/** The active library account. */
internal class RecordingLibraryAccount(private val app: DesktopApp) : () -> AccountId {
    /**
     * Asks the app on every call; nothing is cached here.
     */
    override fun invoke(): AccountId = app.libraryAccount()
}
