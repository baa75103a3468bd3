package com.talsatix.desktop.home

import com.talsatix.shared.store.AccountId

/** The accounts Home acts for on its own. */
object DesktopAccount {
    /** No one signed in: Surf, signals and the account wave go unsigned. */
    val ANONYMOUS = AccountId("anonymous")
}
