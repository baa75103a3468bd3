/*
 * Forwards an account deletion to the recording controller, unwrapping the AccountId to its raw
 * value first.
 */
package com.talsatix.desktop

import com.talsatix.desktop.record.DesktopRecording
import com.talsatix.shared.store.AccountId

class RecordingAccountDeleted(private val recording: DesktopRecording) : (AccountId) -> Unit {
    override fun invoke(accountId: AccountId) = recording.controller.onAccountDeleted(accountId.value)
}
