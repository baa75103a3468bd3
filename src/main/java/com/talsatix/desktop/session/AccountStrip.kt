/*
 * Connects a desktop session coordinator to Compose in two ways: it draws an account strip, and it
 * reports an AWT window's lifecycle back to the coordinator. AccountStrip builds a Strip from the
 * coordinator's auth UI state, sign-in stage and kept value. AccountStripView draws that strip as
 * texts, an optional selectable link and one button per action. Each button press goes back
 * through perform, which calls the coordinator. AccountStripHost registers window, focus and
 * component listeners, and windowOpened, componentShown and a check after registration share an
 * AtomicBoolean so that a shown edge is reported once until componentHidden resets it.
 */
package com.talsatix.desktop.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.TalsaTixTheme
import com.talsatix.desktop.isRtl
import com.talsatix.ui.strings.LocalOcStrings
import com.talsatix.ui.strings.ocString
import java.awt.Toolkit
import java.awt.Window
import java.awt.datatransfer.StringSelection
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The coordinator's strip, bridged into Compose. It renders nothing for the
 * hidden kind.
 */
@Composable
fun AccountStrip(app: DesktopApp) {
    // The strip is rebuilt on each recomposition, and the same instance is captured by the action
    // lambda, so perform copies the url that is currently on screen.
    val strip = StripModel.of(app.auth.ui, app.signInUi.stage, app.kept())
    AccountStripView(strip) { action -> app.perform(strip, action) }
}

/**
 * What pressing a visible strip does.
 */
fun DesktopApp.perform(strip: Strip, action: StripAction) {
    when (action) {
        StripAction.SIGN_IN -> startSignIn()
        StripAction.CANCEL -> {
            // Dismissing a pending confirmation and cancelling the sign-in
            // both land here.
            if (auth.ui.confirm != null) auth.dismissConfirm() else cancelSignIn()
        }
        // When the strip has no url, COPY_LINK does nothing; any exception from getting or writing
        // the system clipboard is swallowed by runCatching, so a failed copy is silent.
        StripAction.COPY_LINK -> strip.url?.let {
            runCatching {
                Toolkit.getDefaultToolkit().systemClipboard
                    .setContents(StringSelection(it), null)
            }
        }
        // The two sign-out actions differ only in the flag passed to signOut, and the switch
        // answers likewise differ only in the flag passed to confirmOtherAccount.
        StripAction.SIGN_OUT -> signOut(false)
        StripAction.CONFIRM_SIGN_OUT -> signOut(true)
        StripAction.SWITCH_YES -> confirmOtherAccount(true)
        StripAction.SWITCH_NO -> confirmOtherAccount(false)
    }
}

@Composable
fun AccountStripView(strip: Strip, onAction: (StripAction) -> Unit) {
    // Returning early emits no layout at all, so the host's column holds only the content.
    if (strip.kind == StripKind.HIDDEN) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives the text column whatever width is left after the buttons are measured,
        // so the buttons keep their natural width at the row's end.
        Column(Modifier.weight(1f)) {
            // Texts with an argument use the formatting overload of ocString; those without one
            // use the plain lookup.
            strip.texts.forEach { text ->
                Text(
                    text = if (text.arg == null) ocString(text.key) else ocString(text.key, text.arg),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // SelectionContainer lets the user select the link by hand as well as through
            // COPY_LINK.
            strip.url?.let {
                SelectionContainer {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // Buttons appear in the order of strip.actions, and each label is resolved through
        // ocString.
        strip.actions.forEach { action ->
            TextButton(onClick = { onAction(action) }) { Text(ocString(action.label)) }
        }
    }
}

/**
 * Wires a window's visibility and focus to the [DesktopApp] coordinator and
 * hosts the coordinator's [AccountStrip] above [content].
 *
 * Every listener is detached when the composition is disposed.
 */
@Composable
fun AccountStripHost(
    app: DesktopApp,
    window: java.awt.Window,
    /**
     * Whether to show the coordinator's strip above the content.
     */
    strip: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Keying on app and window means a change to either removes the old listeners and registers
    // new ones with a fresh guard.
    DisposableEffect(app, window) {
        // Guard against the listeners double-reporting the visible edge.
        val opened = AtomicBoolean(false)
        // One adapter serves as both the window listener and the focus listener, because
        // WindowAdapter implements both interfaces.
        val listener = object : WindowAdapter() {
            override fun windowOpened(e: WindowEvent) {
                // The guard lets each visible edge through only once, whether it comes from this
                // event, from componentShown or from the isShowing check after registration.
                if (opened.compareAndSet(false, true)) app.windowShown()
            }

            override fun windowIconified(e: WindowEvent) = app.windowHidden()

            // Deiconifying reports windowShown without consulting or setting the guard, and
            // iconifying does not reset it.
            override fun windowDeiconified(e: WindowEvent) = app.windowShown()

            override fun windowGainedFocus(e: WindowEvent) = app.windowFocused()
        }
        window.addWindowListener(listener)
        window.addWindowFocusListener(listener)
        val visibility = object : ComponentAdapter() {
            override fun componentHidden(e: ComponentEvent) {
                // Clearing the guard lets the next componentShown report a new visible edge.
                opened.set(false)
                app.windowHidden()
            }

            override fun componentShown(e: ComponentEvent) {
                if (opened.compareAndSet(false, true)) app.windowShown()
            }
        }
        window.addComponentListener(visibility)
        // The window may already be on screen when the composition attaches.
        if (window.isShowing && opened.compareAndSet(false, true)) app.windowShown()
        // Removes exactly the three registrations made above.
        onDispose {
            window.removeWindowListener(listener)
            window.removeWindowFocusListener(listener)
            window.removeComponentListener(visibility)
        }
    }
    val locale = app.strings.locale
    // The direction is recomputed only when the locale changes.
    val direction = remember(locale) {
        if (isRtl(app.strings.locale)) LayoutDirection.Rtl else LayoutDirection.Ltr
    }
    Column {
        if (strip) {
            // Only the strip receives these strings and this direction; content is composed
            // outside this provider.
            CompositionLocalProvider(
                LocalOcStrings provides app.strings,
                LocalLayoutDirection provides direction,
            ) {
                TalsaTixTheme {
                    AccountStrip(app)
                }
            }
        }
        // The weight hands content all of the height left below the strip, or the whole column
        // when the strip is absent.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
    }
}
