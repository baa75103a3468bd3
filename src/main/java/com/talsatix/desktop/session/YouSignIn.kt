package com.talsatix.desktop.session

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talsatix.app.ui.JoinButtons
import com.talsatix.app.ui.JoinHost
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.auth.SignedOutReason
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The state-driven sign-in card on the "You" tab, built from the shared strip model. Every
 *  action goes through [perform]; the secondary button starts account creation. */
@Composable
fun ColumnScope.YouSignIn(app: DesktopApp) {
    val strip = StripModel.of(app.auth.ui, app.signInUi.stage, app.kept())
    // Keyed on strip as well as app, so a new strip gives a new lambda and perform never acts on
    // an older strip.
    val onAction: (StripAction) -> Unit = remember(app, strip) {
        { action: StripAction -> app.perform(strip, action) }
    }
    // Keyed on app alone, since account creation does not depend on the strip.
    val createAccount: () -> Unit = remember(app) { { app.startSignIn(true) } }
    YouSignInView(strip, onAction, createAccount)
}

/** Strip kinds that draw the sign-in card; any other kind draws nothing. */
private val CARD_KINDS = setOf(
    StripKind.SIGNED_OUT, StripKind.WAITING, StripKind.BROWSER_FAILED,
    StripKind.EXPIRED, StripKind.INTERRUPTED, StripKind.FAILED, StripKind.REVOKED,
)
/** Kinds that are an in-progress sign-in stage: they show the stage captions and the sign-in URL. */
private val STAGE_KINDS = setOf(
    StripKind.WAITING, StripKind.BROWSER_FAILED, StripKind.EXPIRED, StripKind.INTERRUPTED,
)

/** The sign-in card's host in the Join entry point — the same card. Answers null unless the
 *  session is signed out. */
fun DesktopApp.joinHost(): JoinHost? {
    // Only a signed-out session gets a host. The cast also yields the SignedOut value whose reason
    // sets wasSignedIn.
    val out = auth.ui.session as? SessionState.SignedOut ?: return null
    val strip = StripModel.of(auth.ui, signInUi.stage, kept())
    return JoinHost(
        active = strip.kind in STAGE_KINDS,
        busy = auth.ui.busy,
        wasSignedIn = out.reason == SignedOutReason.REVOKED,
        onSignIn = { startSignIn() },
        onCreateAccount = { startSignIn(signup = true) },
        onCancel = { cancelSignIn() },
    ) { YouSignInView(strip, onAction = { this@joinHost.perform(strip, it) }, createAccount = { startSignIn(true) }) }
}

/** Pure card — for stage kinds, the stage lines and the sign-in URL as selectable text, then
 *  strip.actions as buttons. A revoked session labels its primary `sign_in_again`. Actions route
 *  through [onAction]. [createAccount], when given, is paired with the primary sign-in button. */
@Composable
fun ColumnScope.YouSignInView(strip: Strip, onAction: (StripAction) -> Unit, createAccount: (() -> Unit)? = null) {
    // Kinds outside CARD_KINDS draw nothing, not even the action buttons.
    if (strip.kind !in CARD_KINDS) return
    if (strip.kind in STAGE_KINDS) {
        strip.texts.forEach {
            // A null arg picks the plain lookup rather than passing null as a format argument.
            Text(if (it.arg != null) ocString(it.key, it.arg) else ocString(it.key), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        // Show the full link, selectable so it can be copied.
        strip.url?.let { url -> SelectionContainer {
            Text(url, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } }
    }
    strip.actions.forEach { a ->
        val label = if (a == StripAction.SIGN_IN && strip.kind == StripKind.REVOKED) OcStr.sign_in_again else a.label
        if (a == StripAction.SIGN_IN)
            // Only the SIGN_IN action uses JoinButtons, so createAccount is paired with the
            // primary button and no other.
            JoinButtons(label, true, onClick = remember(onAction, a) { { onAction(a) } }, onCreateAccount = createAccount)
        else OutlinedButton(remember(onAction, a) { { onAction(a) } }, Modifier.fillMaxWidth()) { Text(ocString(label)) }
    }
}
