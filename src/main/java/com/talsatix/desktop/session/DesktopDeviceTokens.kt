package com.talsatix.desktop.session

import com.talsatix.shared.auth.Credentials
import com.talsatix.shared.auth.DeviceToken
import com.talsatix.shared.auth.DeviceTokens
import com.talsatix.shared.auth.PendingFlow
import com.talsatix.shared.auth.PendingRevoke
import com.talsatix.shared.auth.SealedDeviceTokens
import com.talsatix.shared.auth.SignedInAccount
import com.talsatix.shared.auth.TokenRead
import com.talsatix.shared.store.AccountId

/**
 * The token tracker that wraps the sealed store. It is both ports at once, so one object
 * backs [DeviceTokens] AND [Credentials]; they cannot disagree about whether a token exists.
 *
 * When there is no sealed store, or saving into it fails, the token, account and pending
 * revoke are kept in memory for the session rather than dropped; they just do not survive a
 * restart. [kept] tells whether the last saved token will survive a restart.
 */
class DesktopDeviceTokens(
    private val log: (String) -> Unit = {}, // receives the storage mode only, never the token
    private val sealedSource: () -> SealedDeviceTokens?,
) : DeviceTokens, Credentials {
    // sealedSource runs once, on first access; a null result is cached too, so a missing store is
    // never retried.
    private val sealed: SealedDeviceTokens? by lazy(sealedSource)
    // When set, this shadows the sealed store in read(), so the newest token wins even after a
    // failed sealed save.
    private var memory: TokenRead.Present? = null
    private var memoryAccount: SignedInAccount? = null
    private var memoryPending: PendingRevoke? = null
    // Pending flows are only ever held in memory and are lost on restart.
    private var memoryFlow: PendingFlow? = null

    /**
     * True when the last saved token survives a restart.
     */
    @Volatile
    var kept: Boolean = true
        private set

    @Synchronized
    override fun read(): TokenRead =
        memory ?: sealed?.read() ?: TokenRead.None

    @Synchronized
    override fun save(account: AccountId, token: DeviceToken) {
        // A missing store and a throwing save both count as not saved, so the token falls back to
        // memory.
        val sealedSaved = sealed?.let {
            try {
                it.save(account, token)
                true
            } catch (e: Exception) {
                false
            }
        } ?: false
        if (sealedSaved) {
            // Drop the memory copy so read() reaches the freshly sealed token.
            memory = null
            kept = true
        } else {
            memory = TokenRead.Present(account, token)
            // Best effort: drop whatever the sealed store still holds.
            runCatching { sealed?.clear() }
            kept = false
            // Storage mode only; the token never reaches the log.
            log("mode=memory reason=${if (sealed == null) "no-folder" else "no-keyring"}")
        }
    }

    @Synchronized
    override fun clearIfCurrent(sent: DeviceToken): Boolean {
        val held = memory
        // A memory token shadows the sealed one, so only it is compared and the sealed store is
        // left alone.
        if (held != null) {
            // A mismatch means a newer token replaced the one that was sent; it is kept.
            if (held.token.reveal() != sent.reveal()) return false
            memory = null
            // Nothing unsaved is left in memory, so nothing is lost on restart.
            kept = true
            return true
        }
        return sealed?.clearIfCurrent(sent) ?: false
    }

    @Synchronized
    override fun clear() {
        memory = null
        memoryAccount = null
        kept = true
        sealed?.clear()
    }

    @Synchronized
    override fun account(): SignedInAccount? = memoryAccount ?: sealed?.account()

    @Synchronized
    override fun saveAccount(account: SignedInAccount) {
        val sealedSaved = sealed?.let {
            try {
                it.saveAccount(account)
                true
            } catch (e: Exception) {
                false
            }
        } ?: false
        // Same fallback as save(): memory keeps the account for the session when sealing fails.
        if (sealedSaved) memoryAccount = null else memoryAccount = account
    }

    @Synchronized
    override fun pendingRevoke(): PendingRevoke? = memoryPending ?: sealed?.pendingRevoke()

    @Synchronized
    override fun putPendingRevoke(pending: PendingRevoke) {
        val sealedSaved = sealed?.let {
            try {
                it.putPendingRevoke(pending)
                true
            } catch (e: Exception) {
                false
            }
        } ?: false
        if (sealedSaved) memoryPending = null else memoryPending = pending
    }

    @Synchronized
    override fun dropPendingRevoke() {
        memoryPending = null
        sealed?.dropPendingRevoke()
    }

    @Synchronized
    override fun flow(): PendingFlow? = memoryFlow

    @Synchronized
    override fun putFlow(flow: PendingFlow) {
        memoryFlow = flow
    }

    @Synchronized
    override fun dropFlow() {
        memoryFlow = null
    }

    @Synchronized
    override fun tokenFor(account: AccountId): DeviceToken? {
        val now = read()
        // A token held for another account is never handed out.
        return if (now is TokenRead.Present && now.account == account) now.token else null
    }

    @Synchronized
    override fun revoked(account: AccountId, sent: DeviceToken) {
        val now = read()
        // Clears only when the current token belongs to this account and still equals the sent
        // one.
        if (now is TokenRead.Present && now.account == account) clearIfCurrent(sent)
    }

    /** Reveals nothing, so an accidental log of this object cannot leak the token. */
    override fun toString(): String = "DesktopDeviceTokens(redacted)"
}
