/*
 * Shows at most one bottom sheet, chosen by `sheet`; a null sheet draws nothing. Each row runs its
 * action and then closes through onSheet(null). The sleep row in the options sheet is the
 * exception: it switches to the sleep sheet instead of closing. Queue rows read from the playback
 * port, chapter rows from parts.nowInfo, and the sleep and saved-time rows from parts.
 */
package com.talsatix.app.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.detail.clockText
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.ListRow
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.shared.nav.Screen
import com.talsatix.shared.player.GoToTarget
import com.talsatix.shared.player.JumpCause
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** Test id of the open player [sheet]. */
fun playerSheetTestId(sheet: PlayerSheet): String = "player.sheet." + sheet.name.lowercase()

/**
 * The open player [sheet]: the queue, the chapters, the sleep timer, or the options (sleep,
 * bookmarks, the show, the time skipping silence saved). A choice acts and closes it through [onSheet].
 */
@Composable
fun PlayerSheets(
    playback: PlaybackPort,
    parts: PlayerParts,
    sheet: PlayerSheet?,
    onSheet: (PlayerSheet?) -> Unit,
    onGoTo: (GoToTarget) -> Unit,
    onBookmarks: () -> Unit,
) {
    // A null sheet draws nothing, including no sheet frame.
    val open = sheet ?: return
    val close = { onSheet(null) }
    val title = ocString(
        when (open) {
            PlayerSheet.QUEUE -> OcStr.np_queue
            PlayerSheet.CHAPTERS -> OcStr.np_chapters
            PlayerSheet.SLEEP -> OcStr.np_sleep
            PlayerSheet.OPTIONS -> OcStr.np_options
        },
    )
    OcBottomSheet(onDismiss = close, title = title) {
        // Every row carries the test id of the open sheet rather than an id of its own.
        val row = @Composable { label: String, onClick: () -> Unit ->
            ListRow(onClick, {}, { Text(label, style = MaterialTheme.typography.bodyLarge) }, Modifier.ocTestId(playerSheetTestId(open)))
        }
        when (open) {
            // The loop runs over queueCount. queueItems can hold fewer entries, so a missing entry
            // falls back to a numbered label.
            PlayerSheet.QUEUE -> repeat(playback.queueCount) { i ->
                val item = playback.queueItems.getOrNull(i)
                // The number is 1-based, so i = 0 reads as item 1.
                val label = item?.let { listOfNotNull(it.title, it.subtitle).joinToString(" · ") } ?: ocString(OcStr.np_queue_item, i + 1)
                // The current entry is marked with a trailing bullet.
                row(label + if (i == playback.queueCurrent) " •" else "") { playback.playAt(i); close() }
            }
            PlayerSheet.CHAPTERS -> parts.nowInfo.chapterList().forEach { chapter ->
                row(chapter.title) {
                    val from = playback.positionMs()
                    // A start after the current position counts as next. An equal or earlier start
                    // counts as previous.
                    val cause = if (chapter.startMs > from) JumpCause.CHAPTER_NEXT else JumpCause.CHAPTER_PREVIOUS
                    // Goes through jumpBack with the position jumped from, rather than seeking on
                    // the port directly.
                    parts.jumpBack.jump(playback, playback.now?.mediaId, from, chapter.startMs, cause)
                    close()
                }
            }
            PlayerSheet.SLEEP -> {
                listOf(15, 30, 60).forEach { m -> row(ocString(OcStr.np_sleep_minutes, m)) { parts.sleep.start(m); close() } }
                row(ocString(OcStr.np_sleep_end)) { parts.sleep.atItemEnd(); close() }
                // Offered only while a timer is running.
                if (parts.sleep.ui != null) row(ocString(OcStr.np_sleep_off)) { parts.sleep.cancel(); close() }
            }
            PlayerSheet.OPTIONS -> {
                // Replaces this sheet with the sleep sheet instead of closing.
                row(ocString(OcStr.np_sleep)) { onSheet(PlayerSheet.SLEEP) }
                // The sheet closes before the bookmarks screen opens.
                if (parts.saved != null) row(ocString(OcStr.np_bookmarks)) { close(); onBookmarks() }
                playback.nowItem()?.ref?.podcastSlug?.let { slug ->
                    row(ocString(OcStr.go_to_show)) { close(); onGoTo(GoToTarget(Screen.Show(slug))) }
                }
                // Shown only when skipping silence has saved some time.
                parts.sound?.ui?.savedMs?.takeIf { it > 0 }?.let { ms ->
                    Text(ocString(OcStr.sound_time_saved, clockText(ms)), Modifier.padding(OcDimens.screenPadding),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
