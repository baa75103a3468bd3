/*
 * Turns the auth UI state, the browser sign-in stage and the kept flag into one Strip to render.
 * StripModel.of decides in a fixed order. A pending confirmation question comes first, then any
 * non-idle sign-in stage, and only when the stage is Idle does it look at the session and its
 * messages. The object holds no state of its own, so a caller can rebuild the stripe whenever any
 * of the three inputs changes.
 */
package com.talsatix.desktop.session

import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.strings.OcStr

object StripModel {
    fun of(auth: AuthUi, stage: SignInStage, kept: Boolean): Strip {
        // A pending confirmation question takes precedence over the
        // sign-in stage.
        when (val question = auth.confirm) {
            is Confirm.OtherAccount -> {
                // A null note argument becomes an empty string, so the other-account text always
                // gets an argument.
                return Strip(
                    StripKind.OTHER_ACCOUNT,
                    texts = listOf(StripText(OcStr.desktop_sign_in_other_account, question.note.arg.orEmpty())),
                    actions = listOf(StripAction.SWITCH_YES, StripAction.SWITCH_NO),
                )
            }
            is Confirm.SignOut -> {
                // The sign-out guardrail: confirm before signing out.
                return Strip(
                    StripKind.UNSENT,
                    texts = listOf(
                        StripText(OcStr.sign_out_unsent_title),
                        StripText(OcStr.desktop_sign_in_unsent_message),
                    ),
                    actions = listOf(StripAction.CONFIRM_SIGN_OUT, StripAction.CANCEL),
                )
            }
            // With no question pending, the choice falls through to the stage-based branches
            // below.
            null -> Unit
        }

        // Any non-idle stage outranks the session. For example, a Waiting gesture shows WAITING
        // even while auth.session is SignedIn.
        return when (stage) {
            SignInStage.Waiting -> Strip(
                StripKind.WAITING,
                texts = listOf(StripText(OcStr.desktop_sign_in_continue_in_browser)),
                actions = listOf(StripAction.CANCEL),
            )
            is SignInStage.BrowserFailed -> Strip(
                StripKind.BROWSER_FAILED,
                texts = listOf(StripText(OcStr.desktop_sign_in_browser_failed)),
                actions = listOf(StripAction.COPY_LINK, StripAction.CANCEL),
                url = stage.url,
            )
            // Expired and Interrupted both offer only SIGN_IN so the user can start a new gesture.
            SignInStage.Expired -> Strip(
                StripKind.EXPIRED,
                texts = listOf(StripText(OcStr.desktop_sign_in_expired)),
                actions = listOf(StripAction.SIGN_IN),
            )
            SignInStage.Interrupted -> Strip(
                StripKind.INTERRUPTED,
                texts = listOf(StripText(OcStr.desktop_sign_in_interrupted)),
                actions = listOf(StripAction.SIGN_IN),
            )
            // Only the idle stage consults the session.
            SignInStage.Idle -> when (val session = auth.session) {
                // A null session gives a HIDDEN stripe with no texts and no actions.
                null -> Strip(StripKind.HIDDEN)
                // An unavailable session is not the same as signed out.
                SessionState.Unavailable -> Strip(
                    StripKind.UNAVAILABLE,
                    texts = listOf(StripText(OcStr.sign_in_unavailable)),
                )
                is SessionState.SignedOut -> when {
                    // The checks run in order: an error message, then a pending revoke, then a
                    // REVOKED reason, then plain signed out. With both a message and revokePending
                    // set, FAILED wins.
                    auth.message != null ->
                        Strip(
                            StripKind.FAILED,
                            texts = listOfNotNull(auth.message, auth.secondary)
                                .mapNotNull { note -> sessionText(note.key)?.let { StripText(it, note.arg) } },
                            actions = listOf(StripAction.SIGN_IN),
                        )
                    auth.revokePending ->
                        Strip(StripKind.REVOKE_PENDING, texts = listOf(StripText(OcStr.desktop_sign_in_revoke_pending)))
                    session.reason == SignedOutReason.REVOKED ->
                        Strip(
                            StripKind.REVOKED,
                            texts = listOf(StripText(OcStr.sign_in_again)),
                            actions = listOf(StripAction.SIGN_IN),
                        )
                    else -> Strip(StripKind.SIGNED_OUT, actions = listOf(StripAction.SIGN_IN))
                }
                is SessionState.SignedIn -> Strip(
                    StripKind.SIGNED_IN,
                    texts = buildList {
                        // The name falls back from displayName to username, and then to an empty
                        // string.
                        add(
                            StripText(
                                OcStr.sign_in_signed_in_as,
                                session.account.displayName ?: session.account.username.orEmpty(),
                            ),
                        )
                        // When the session isn't kept, it only lasts until
                        // the app quits.
                        if (!kept) add(StripText(OcStr.desktop_sign_in_until_quit))
                        // A signed-in notice, if any, comes last.
                        auth.notice?.let { note -> sessionText(note.key)?.let { add(StripText(it)) } }
                    },
                    actions = listOf(StripAction.SIGN_OUT),
                )
            }
        }
    }
}
