package com.talsatix.shared.auth

import com.talsatix.shared.store.AccountId

/** Hands the transport the device token to sign a request with. */
interface Credentials {
    /** The token to send for [account], or null to send the request unsigned. */
    fun tokenFor(account: AccountId): DeviceToken?

    /** The server refused [sent] for [account]: the token is no longer valid. */
    fun revoked(account: AccountId, sent: DeviceToken)
}
