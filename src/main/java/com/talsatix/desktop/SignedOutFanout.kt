package com.talsatix.desktop

import com.talsatix.desktop.transcribe.DesktopTranscripts
import com.talsatix.shared.store.AccountId

/** Forwards a sign-out to the search, if there is one, and to the transcripts. */
internal class SignedOutFanout(
    private val searchSignedOut: ((AccountId) -> Unit)?,
    private val transcripts: DesktopTranscripts,
) : (AccountId) -> Unit {
    override fun invoke(who: AccountId) {
        // Search is told first and skipped when null; if it throws, transcripts are not told.
        searchSignedOut?.invoke(who)
        transcripts.signedOut(who)
    }

}
