package com.talsatix.desktop.platform

import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.store.AccountId

/**
 * Credentials for an anonymous player: no token is ever handed out and revocations are ignored
 */
object AnonymousCredentials : Credentials {
    /**
     * Null for every account means callers never get a token to send, so revoked() has nothing to
     * undo.
     */
    override fun tokenFor(account: AccountId): DeviceToken? = null

    override fun revoked(account: AccountId, sent: DeviceToken) {}
}
