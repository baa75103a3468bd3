package com.talsatix.desktop.tray.menu

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import coil3.ImageLoader

import com.talsatix.desktop.DesktopUi
import com.talsatix.desktop.platform.OcThreads
import com.talsatix.desktop.shell.chrome.ChromePlatform
import com.talsatix.desktop.shell.chrome.rememberNativeRound
import com.talsatix.desktop.shell.panel.markToolWindow
import com.talsatix.desktop.shell.panel.menuOrigin
import com.talsatix.desktop.shell.panel.ownedBy
import com.talsatix.desktop.shell.panel.screenFor
import com.talsatix.desktop.shell.panel.screensNow
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.ui.strings.DesktopOcStrings

import java.awt.Dimension
import java.awt.MouseInfo
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlinx.coroutines.delay

private const val FOCUS_GRACE_MS = 500L
private const val WATCH_EVERY_MS = 100L

// Kept free between the menu and the edge of the screen's work area.
private const val SCREEN_MARGIN_DP = 16

/**
 * The tray menu popover: an undecorated, always-on-top `Window` that is
 * visible while [TrayMenuState.openAt] is set.
 *
 * - The height follows the menu content and is capped at the work area of
 *   the screen the menu opens on, less [SCREEN_MARGIN_DP].
 * - The window closes on ESC, on running a row, when focus moves to a window
 *   not owned by this one, and — if it never got focus within the grace
 *   period — when the pointer watcher reports it.
 * - Where the platform cannot round the window natively a 1 dp outline is
 *   drawn instead.
 */
@Composable
public fun TrayMenuWindow(
    state: TrayMenuState,
    strings: DesktopOcStrings,
    loader: ImageLoader,
    platform: ChromePlatform,
    onRun: (MenuRow.Action) -> Unit,
    onPress: (TrayCommand) -> Unit,
    log: (String) -> Unit,
) {
    val menu = remember(state.entries, strings) { trayMenuOf(state.entries) { k, a -> strings.text(k, *a.toTypedArray()) } }

    val at = state.openAt
    // Screens are only queried while the menu is open.
    val screens = if (at != null) screensNow() else emptyList()
    val area = screenFor(at, screens)
    val workHeight = area?.work?.height
    // Int.MAX_VALUE / 2 stands in when no screen matches, so taking off the margin cannot overflow
    // and the height is effectively uncapped. With a 1040 dp work area the cap is 1040 - 16 =
    // 1024.
    val maxDp = (workHeight ?: (Int.MAX_VALUE / 2)) - SCREEN_MARGIN_DP
    val heightDp = minOf(menuHeightDp(menu, state.nav.expanded), maxDp)
    val origin = at?.let { menuOrigin(it, Dimension(300, heightDp), screens) }
    val windowState =
        rememberWindowState(
            position = WindowPosition(0.dp, 0.dp),
            size = DpSize(300.dp, heightDp.dp),
        )
    // rememberWindowState only seeds the first show; later openings move and
    // resize the window here.
    if (origin != null) {
        val p = WindowPosition(origin.x.dp, origin.y.dp)
        // Assigning only on change avoids moving the window again on every recomposition.
        if (windowState.position != p) {
            windowState.position = p
        }
        val sz = DpSize(300.dp, heightDp.dp)
        if (windowState.size != sz) {
            windowState.size = sz
        }
    }

    // Close the menu once, logging why.
    fun close(reason: String) {
        // Only the first close while open logs and closes. A later focus loss or ESC after the
        // menu has shut does nothing.
        if (state.openAt != null) {
            log("close reason=$reason")
            state.close()
        }
    }

    fun effect(e: NavEffect) {
        when (e) {
            is NavEffect.Run -> {
                close("RUN")
                // The menu is closed first, and onRun is posted to OcThreads.main so the action
                // runs outside this key or click handler.
                OcThreads.main.execute { onRun(e.row) }
            }
            is NavEffect.Press -> onPress(e.command)
            NavEffect.Close -> close("ESC")
        }
    }

    Window(
        onCloseRequest = { close("ESC") },
        state = windowState,
        visible = at != null,
        title = "TalsaTix",
        undecorated = true,
        transparent = false,
        resizable = false,
        focusable = true,
        alwaysOnTop = true,
        onPreviewKeyEvent = { ev ->
            // Preview phase: the nav keys are consumed before any child sees them.
            val key =
                if (ev.type != KeyEventType.KeyDown) {
                    // Only KeyDown is mapped. Key up events return false and are not consumed.
                    null
                } else {
                    when (ev.key) {
                        Key.DirectionUp -> NavKey.UP
                        Key.DirectionDown -> NavKey.DOWN
                        Key.DirectionLeft -> NavKey.LEFT
                        Key.DirectionRight -> NavKey.RIGHT
                        Key.MoveHome -> NavKey.HOME
                        Key.MoveEnd -> NavKey.END
                        Key.Enter, Key.NumPadEnter, Key.Spacebar -> NavKey.ENTER
                        Key.Escape -> NavKey.ESC
                        else -> null
                    }
                }
            if (key == null) {
                false
            } else {
                // The new nav state is stored before the effect runs, so a Run or Close sees the
                // updated selection.
                val (ns, eff) = navigate(menu, state.nav, key)
                state.nav = ns
                eff?.let { effect(it) }
                // Returning true consumes mapped keys so children never get them.
                true
            }
        },
    ) {
        // Keyed on window so the tool-window marking runs once per native window.
        remember(window) { markToolWindow(window) { log(it) } }

        val nativeRound = rememberNativeRound(window, platform)

        // Close only when focus leaves for a window this one does not own.
        DisposableEffect(window) {
            val l =
                object : WindowAdapter() {
                    override fun windowLostFocus(e: WindowEvent) {
                        // Focus moving to a window owned by this one keeps the menu open.
                        if (!ownedBy(e.oppositeWindow, window)) {
                            close("FOCUS")
                        }
                    }
                }
            window.addWindowFocusListener(l)
            onDispose { window.removeWindowFocusListener(l) }
        }

        // On each opening: bring the window to the front after the first
        // frame, and if it is still unfocused after the grace period, let the
        // pointer watcher decide when to close it.
        LaunchedEffect(state.openTick) {
            // openTick also fires on first composition while closed, so this returns until a real
            // opening.
            if (state.openAt == null) return@LaunchedEffect
            log("open rows=${menu.rows.size}")
            // Waits one frame so the window is actually shown before toFront and requestFocus.
            withFrameNanos {}
            window.toFront()
            window.requestFocus()
            delay(FOCUS_GRACE_MS)
            if (window.isFocused || state.openAt == null) return@LaunchedEffect
            log("focus=none")
            // The watch starts from when the window was brought forward, grace period included,
            // not from this moment.
            val watch = PointerWatch(System.currentTimeMillis() - FOCUS_GRACE_MS)
            while (state.openAt != null) {
                // A null pointer location counts as outside the window.
                val p = MouseInfo.getPointerInfo()?.location
                if (watch.tick(System.currentTimeMillis(), p != null && window.bounds.contains(p))) {
                    close("POINTER")
                    break
                }
                delay(WATCH_EVERY_MS)
            }
        }

        DesktopUi(strings, loader) {
            Box(Modifier.fillMaxSize()) {
                // maxDp is passed on so the view limits itself to the same cap as the window.
                TrayMenuView(menu, state.nav, { state.nav = it }, ::effect, maxDp)
                if (!nativeRound.value) {
                    // No native rounding: outline the square window instead.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    )
                }
            }
        }
    }
}
