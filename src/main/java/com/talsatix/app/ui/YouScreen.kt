package com.talsatix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.talsatix.app.detail.PageNote
import com.talsatix.app.home.SectionHeading
import com.talsatix.app.playback.AutoUpNextController
import com.talsatix.app.player.SkipSettings
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.auth.SessionState
import com.talsatix.shared.nav.Screen
import com.talsatix.ui.auth.AuthUi
import com.talsatix.ui.auth.Confirm
import com.talsatix.ui.auth.Note
import com.talsatix.ui.auth.sessionStr
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** What the You screen's buttons do. */
class YouActions(
    val signIn: () -> Unit,
    val cancelSignIn: () -> Unit,
    val signOut: () -> Unit,
    val openPath: (String) -> Unit,
    val signOutAnyway: () -> Unit,
    val confirmOtherAccount: (Boolean) -> Unit,
    val dismissConfirm: () -> Unit,
    val refresh: () -> Unit,
)

/** The skip lengths offered, shortest first. */
private val SKIP_STEPS = listOf(5, 10, 15, 30, 45, 60)

/**
 * You: the account (who is signed in, Sign out, an open question such as unsent changes), else
 * the [signIn] card; the library, Preferences, up next, and the skip lengths.
 */
@Composable
fun YouScreen(
    state: AuthUi,
    actions: YouActions,
    library: LibraryController,
    onOpenLibrary: (() -> Unit)?,
    modifier: Modifier,
    onPush: (Screen) -> Unit,
    upNext: AutoUpNextController?,
    skip: SkipSettings,
    signIn: @Composable ColumnScope.() -> Unit,
    onLog: (String) -> Unit,
) {
    val me = (state.session as? SessionState.SignedIn)?.account
    LaunchedEffect(skip) { skip.load() }
    // A new account sees its own Home.
    LaunchedEffect(me?.account) { if (me != null) actions.refresh() }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).ocTestId("you"), verticalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
        state.message?.let { PageNote(noteText(it)) }
        if (me != null) {
            Row(Modifier.padding(horizontal = OcDimens.screenPadding), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                OcAvatar(me.image, youInitial(me.displayName, me.username), 48.dp)
                Text(ocString(OcStr.sign_in_signed_in_as, me.displayName ?: me.username.orEmpty()), Modifier.weight(1f))
                OutlinedButton({ onLog("OcYou signOut"); actions.signOut() }, Modifier.ocTestId("you.signout"), enabled = !state.busy) { Text(ocString(OcStr.sign_out)) }
            }
            state.notice?.let { PageNote(noteText(it)) }
        } else {
            Column(Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("you.signin"), content = signIn)
        }
        when (val c = state.confirm) {
            Confirm.SignOut -> Column(Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("you.confirm")) {
                Text(ocString(OcStr.sign_out_unsent_title), style = MaterialTheme.typography.titleSmall)
                Text(ocString(OcStr.desktop_sign_in_unsent_message))
                Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                    Button(actions.signOutAnyway) { Text(ocString(OcStr.sign_out_confirm)) }
                    TextButton(actions.dismissConfirm) { Text(ocString(OcStr.action_cancel)) }
                }
            }
            is Confirm.OtherAccount -> Column(Modifier.padding(horizontal = OcDimens.screenPadding).ocTestId("you.confirm")) {
                Text(ocString(OcStr.desktop_sign_in_other_account, c.note.arg.orEmpty()))
                Row(horizontalArrangement = Arrangement.spacedBy(OcDimens.gap)) {
                    Button({ actions.confirmOtherAccount(true) }) { Text(ocString(OcStr.you_continue)) }
                    TextButton({ actions.confirmOtherAccount(false) }) { Text(ocString(OcStr.action_cancel)) }
                }
            }
            null -> Unit
        }
        val view = library.view
        OcRow(ocString(OcStr.tab_library), ocString(OcStr.you_library_counts, view.podcasts.size, view.stations.size),
            modifier = if (onOpenLibrary != null) Modifier.ocTestId("you.library").ocClickable(ocString(OcStr.tab_library), Role.Button, onOpenLibrary) else Modifier)
        OcRow(ocString(OcStr.more_preferences), null, modifier = Modifier.ocTestId("you.preferences").ocClickable(ocString(OcStr.more_preferences), Role.Button) { onPush(Screen.Preferences) })
        upNext?.let { u ->
            OcRow(ocString(OcStr.you_up_next), null, trail = { TextButton({ u.refresh("YOU") }) { Text(ocString(OcStr.you_refresh)) } })
        }
        SectionHeading(ocString(OcStr.you_skip), null)
        val lengths = skip.lengths
        SkipRow(ocString(OcStr.desktop_keys_skip_back), lengths.backSeconds, skip::setBack)
        SkipRow(ocString(OcStr.desktop_keys_skip_forward), lengths.forwardSeconds, skip::setForward)
    }
}

@Composable
private fun noteText(note: Note): String = sessionStr(note.key, desktop = true)?.let { ocString(it) } ?: note.key

/** One skip length with buttons for the next shorter and longer step. */
@Composable
private fun SkipRow(label: String, seconds: Int, set: (Int) -> Unit) {
    Row(Modifier.padding(horizontal = OcDimens.screenPadding), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        TextButton({ SKIP_STEPS.lastOrNull { it < seconds }?.let(set) }) { Text("−") }
        Text(ocString(OcStr.you_seconds, seconds))
        TextButton({ SKIP_STEPS.firstOrNull { it > seconds }?.let(set) }) { Text("+") }
    }
}
