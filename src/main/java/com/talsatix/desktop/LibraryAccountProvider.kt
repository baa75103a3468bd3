/*
 * Wraps DesktopApp as a plain function that yields its library account.
 */
package com.talsatix.desktop

import com.talsatix.desktop.session.DesktopApp
import com.talsatix.shared.store.AccountId

/** Supplies the current [DesktopApp.libraryAccount]. */
internal class LibraryAccountProvider(
    private val receiver: DesktopApp,
) : () -> AccountId {
    /**
     * Asks the app on each call and caches nothing.
     */
    override fun invoke(): AccountId = receiver.libraryAccount()

}
