package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/** A token the server has still to be told to forget. */
data class PendingRevoke(val account: AccountId, val token: DeviceToken)

/** Signs only the revoke request, with the pending token of [tokens]. */
class PendingRevokeCredentials(private val tokens: DeviceTokens) : Credentials {
    override fun tokenFor(account: AccountId): DeviceToken? =
        tokens.pendingRevoke()?.takeIf { it.account == account }?.token

    /** The server no longer knows the token: nothing is left to revoke. */
    override fun revoked(account: AccountId, sent: DeviceToken) {
        if (tokens.pendingRevoke()?.token == sent) tokens.dropPendingRevoke()
    }
}
