package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/** What the token store holds. */
sealed interface TokenRead {
    data class Present(val account: AccountId, val token: DeviceToken) : TokenRead

    data object None : TokenRead
}
