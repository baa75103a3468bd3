package com.talsatix.desktop

import com.talsatix.desktop.search.DesktopLocalSearch
import com.talsatix.shared.store.AccountId

/** Forwards the sign-out of an account to [DesktopLocalSearch]. */
internal class LocalSearchSignedOut(
    private val receiver: DesktopLocalSearch,
) : (AccountId) -> Unit {
    /**
     * The account id is passed to the search unchanged; nothing is filtered here.
     */
    override fun invoke(who: AccountId) { receiver.signedOut(who) }

}
