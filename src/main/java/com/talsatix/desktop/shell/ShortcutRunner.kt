/*
 * Turns key-down events into player and shell shortcuts and carries them out. onKey drops events
 * it ignores, treats a typed '?' as Shift+Slash, and asks shortcutFor for a Shortcut from the key,
 * Shift, Ctrl/Meta and the current text focus. run then sends media commands to runCommand and
 * shell actions to private helpers for chapters, bookmarks, link copying, help and volume. The
 * helpers read the current item and position from the port each time they run, and report results
 * through say.
 */
package com.talsatix.desktop.shell

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import com.talsatix.app.library.SavedController
import com.talsatix.app.player.JumpBack
import com.talsatix.app.player.VolumeControl
import com.talsatix.app.player.episodeShareUrl
import com.talsatix.app.player.nowShareUrl
import com.talsatix.desktop.media.runCommand
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.library.shareUrlAt
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.PlayableKind
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.nextChapterStart
import com.talsatix.shared.player.previousChapterStart
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.strings.OcStr

/**
 * Maps key-down events to shortcuts and runs them: media commands go to the
 * playback port, shell actions handle chapters, bookmarks, link copying and the
 * shortcuts help.
 */
class ShortcutRunner(
    private val port: PlaybackPort,
    private val chapters: () -> List<EpisodeChapter>,
    private val jumpBack: JumpBack,
    private val saved: () -> SavedController?,
    private val clipboard: LinkClipboard,
    /** True while a text field has focus. */
    private val textFocused: () -> Boolean,
    private val say: (OcStr) -> Unit,
    private val showHelp: () -> Unit,
    /** The volume Now Playing's slider and the OS media set; null leaves ↑, ↓ and M without effect. */
    private val volume: VolumeControl? = null,
) {
    /**
     * Returns true only when the event mapped to a shortcut that ran; false leaves the event for
     * other handlers.
     */
    fun onKey(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        // Any Alt combination is left unhandled.
        if (e.isAltPressed) return false
        // A typed '?' counts as Shift+Slash.
        val question = e.utf16CodePoint == '?'.code
        val key = if (question) Key.Slash else e.key
        val shift = e.isShiftPressed || question
        // Ctrl and Meta count as the same accelerator, so both variants map to the same shortcut.
        val accel = e.isCtrlPressed || e.isMetaPressed

        // Text focus goes to shortcutFor, so the mapping can depend on whether a text field has
        // focus.
        val shortcut = shortcutFor(key, shift, accel, textFocused()) ?: return false
        run(shortcut)
        return true
    }

    fun run(s: Shortcut) {
        when (s) {
            is Shortcut.Media -> runCommand(port, s.command, "key") { OcLog.line("OcPlay", it) }
            is Shortcut.Shell -> when (s.action) {
                ShellAction.PREVIOUS_CHAPTER -> chapter(next = false)
                ShellAction.NEXT_CHAPTER -> chapter(next = true)
                ShellAction.BOOKMARK -> bookmark()
                ShellAction.COPY_LINK -> copyLink()
                ShellAction.SHOW_SHORTCUTS -> showHelp()
                // Each press changes level by one step, e.g. 0.50 becomes 0.51.
                ShellAction.VOLUME_UP -> volume?.let { it.level += VOLUME_STEP }
                ShellAction.VOLUME_DOWN -> volume?.let { it.level -= VOLUME_STEP }
                ShellAction.MUTE -> volume?.toggleMute()
            }
        }
    }

    /**
     * Does nothing with no current item or an empty chapter list. Next jumps only when
     * nextChapterStart returns a start; previous always jumps to what previousChapterStart
     * returns. Both pass the media id and current position to jumpBack.
     */
    private fun chapter(next: Boolean) {
        val now = port.now ?: return
        val chapters = chapters()
        if (chapters.isEmpty()) return
        val position = port.positionMs()
        if (next) {
            nextChapterStart(chapters, position)?.let {
                jumpBack.jump(port, now.mediaId, position, it, JumpCause.CHAPTER_NEXT)
            }
        } else {
            jumpBack.jump(port, now.mediaId, position, previousChapterStart(chapters, position), JumpCause.CHAPTER_PREVIOUS)
        }
    }

    private fun bookmark() {
        val item = port.nowItem() ?: return
        // Radio items are never bookmarked.
        if (item.kind == PlayableKind.RADIO) return
        val api = saved() ?: return
        // The item's subtitle is the second argument, and the confirmation is spoken only when
        // addBookmark calls the callback.
        api.addBookmark(
            item,
            item.subtitle,
            port.positionMs(),
        ) { say(OcStr.desktop_keys_bookmarked) }
    }

    private fun copyLink() {
        val item = port.nowItem() ?: return
        // An episode's link carries the current position through shareUrlAt; other kinds use
        // nowShareUrl with null as the second argument.
        val link = if (item.kind == PlayableKind.PODCAST_EPISODE) {
            episodeShareUrl(item)?.let { shareUrlAt(it, port.positionMs()) }
        } else nowShareUrl(item, null)
        // Either branch can give null; the user is then told there is no link, and the clipboard
        // is left unchanged.
        if (link == null) {
            say(OcStr.desktop_keys_no_link)
            return
        }
        clipboard.copy(link)
        say(OcStr.desktop_keys_link_copied)
    }

    private companion object {
        // The slider's own arrow-key step: Now Playing's slider is continuous, so a key moves it
        // by a hundredth of its 0..1 range.
        const val VOLUME_STEP = 0.01f
    }
}
