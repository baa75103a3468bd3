package com.talsatix.desktop.home

import com.talsatix.shared.store.AccountId

/** The account Surf, signals and the account wave act for when none is given: the signed-out one. */
object DesktopAccount {
    val ANONYMOUS: AccountId = AccountId.DEVICE
}
