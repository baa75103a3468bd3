/*
 * Defines the desktop keyboard shortcuts. shortcutFor turns a key plus modifier state into either
 * a media command or a shell action, and ShortcutsSheet lists the bindings for the user from
 * KEY_ROWS. KEY_ROWS only drives that display, and shortcutFor matches keys on its own, so
 * changing a binding means editing both.
 */
package com.talsatix.desktop.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp

import com.talsatix.app.ui.ListRow
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.desktop.media.MediaCommand
import com.talsatix.shared.player.SkipDir
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Each row pairs the caps shown, left to right, with one label. Shift+J shows two caps for one
 * combination, while the arrow row shows two caps for two separate bindings.
 */
internal val KEY_ROWS = listOf(
    KeyRow(listOf(wordCap(OcStr.desktop_keys_key_space)), OcStr.desktop_keys_play_pause),
    KeyRow(listOf(symbolCap("J")), OcStr.desktop_keys_skip_back),
    KeyRow(listOf(symbolCap("L")), OcStr.desktop_keys_skip_forward),
    KeyRow(listOf(wordCap(OcStr.desktop_keys_key_shift), symbolCap("J")), OcStr.desktop_keys_chapter_previous),
    KeyRow(listOf(wordCap(OcStr.desktop_keys_key_shift), symbolCap("L")), OcStr.desktop_keys_chapter_next),
    KeyRow(listOf(symbolCap("[")), OcStr.desktop_keys_slower),
    KeyRow(listOf(symbolCap("]")), OcStr.desktop_keys_faster),
    KeyRow(listOf(symbolCap("B")), OcStr.desktop_keys_bookmark),
    KeyRow(listOf(wordCap(OcStr.desktop_keys_key_ctrl), symbolCap("L")), OcStr.desktop_keys_copy_link),
    KeyRow(listOf(symbolCap("↑"), symbolCap("↓")), OcStr.desktop_keys_volume),
    KeyRow(listOf(symbolCap("M")), OcStr.desktop_keys_mute),
    KeyRow(listOf(wordCap(OcStr.desktop_keys_key_esc)), OcStr.desktop_keys_back),
    KeyRow(listOf(symbolCap("?")), OcStr.desktop_keys_help),
)

/**
 * Maps a key press to a shortcut; returns null while a text field has focus
 * or when the combination is not bound.
 */
fun shortcutFor(key: Key, shift: Boolean, ctrl: Boolean, textFocused: Boolean): Shortcut? {
    // Text focus is checked first, so typing a space or "j" into a field never triggers playback.
    if (textFocused) return null
    // While Ctrl is held, only Ctrl+L without Shift maps to an action. Every other Ctrl
    // combination returns null instead of falling through to the plain-key bindings below.
    if (ctrl) {
        return if (key == Key.L && !shift) Shortcut.Shell(ShellAction.COPY_LINK) else null
    }
    // Shift picks the alternative. On J and L it switches from skipping to chapter navigation, on
    // Slash it is required (the "?" row), and on every other bound key it makes the press unbound.
    return when (key) {
        Key.Spacebar -> if (shift) null else Shortcut.Media(MediaCommand.PlayPause)
        Key.J -> if (shift) Shortcut.Shell(ShellAction.PREVIOUS_CHAPTER) else Shortcut.Media(MediaCommand.Skip(SkipDir.BACK))
        Key.L -> if (shift) Shortcut.Shell(ShellAction.NEXT_CHAPTER) else Shortcut.Media(MediaCommand.Skip(SkipDir.FORWARD))
        Key.LeftBracket -> if (shift) null else Shortcut.Media(MediaCommand.SpeedStep(false))
        Key.RightBracket -> if (shift) null else Shortcut.Media(MediaCommand.SpeedStep(true))
        Key.B -> if (shift) null else Shortcut.Shell(ShellAction.BOOKMARK)
        Key.DirectionUp -> if (shift) null else Shortcut.Shell(ShellAction.VOLUME_UP)
        Key.DirectionDown -> if (shift) null else Shortcut.Shell(ShellAction.VOLUME_DOWN)
        Key.M -> if (shift) null else Shortcut.Shell(ShellAction.MUTE)
        Key.Slash -> if (shift) Shortcut.Shell(ShellAction.SHOW_SHORTCUTS) else null
        else -> null
    }
}

/**
 * A cap with only the localized word set, used for named keys such as Space or Esc.
 */
private fun wordCap(s: OcStr) = Cap(word = s)

/**
 * A cap with only the literal glyph set, shown as is without localization.
 */
private fun symbolCap(s: String) = Cap(glyph = s)

/**
 * Bottom sheet listing the keyboard shortcuts.
 */
@Composable
fun ShortcutsSheet(onDismiss: () -> Unit) {
    OcBottomSheet(onDismiss = onDismiss, title = ocString(OcStr.desktop_keys_title)) {
        KEY_ROWS.forEach { row ->
            ListRow(
                onClick = null,
                leading = {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The localized word takes precedence over the glyph, and a cap with
                        // neither shows an empty box.
                        row.keys.forEach { cap ->
                            KeyCap(cap.word?.let { ocString(it) } ?: cap.glyph ?: "")
                        }
                    }
                },
                content = {
                    val action = ocString(row.label)
                    Text(
                        action,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                },
            )
        }
    }
}

/**
 * Draws a key label as a small rounded chip on the surface-variant colour.
 */
@Composable
internal fun KeyCap(text: String) {
    Text(
        text,
        modifier =
            androidx.compose.ui.Modifier
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(6.dp),
                )
                .padding(horizontal = 8.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
