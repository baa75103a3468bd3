package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/**
 * Where the device keeps its sign-in: the device token, the account it belongs to (kept after a
 * revoke, so the local data's owner is known), a token still to be revoked on the server, and
 * the browser flow in progress.
 */
interface DeviceTokens {
    fun read(): TokenRead

    fun save(account: AccountId, token: DeviceToken)

    /** Forgets the token only if it is still [sent]; the account stays. */
    fun clearIfCurrent(sent: DeviceToken): Boolean

    /** Forgets the token and the account. */
    fun clear()

    fun account(): SignedInAccount?

    fun saveAccount(account: SignedInAccount)

    fun pendingRevoke(): PendingRevoke?

    fun putPendingRevoke(pending: PendingRevoke)

    fun dropPendingRevoke()

    fun flow(): PendingFlow?

    fun putFlow(flow: PendingFlow)

    fun dropFlow()
}
