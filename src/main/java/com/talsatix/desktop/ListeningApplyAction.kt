/*
 * Wraps playback's show-preference invalidation as a function of an account, passing each given
 * account straight through.
 */
package com.talsatix.desktop

import com.talsatix.desktop.player.DesktopPlayback
import com.talsatix.shared.store.AccountId

/** Invalidates the account's show preferences. */
internal class ListeningApplyAction(private val playback: DesktopPlayback) : (AccountId) -> Unit {
    override fun invoke(account: AccountId) {
        playback.showPrefs.invalidate(account)
    }
}
