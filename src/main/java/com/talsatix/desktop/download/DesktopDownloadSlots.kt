/*
 * Renders desktop download controls for single episodes and whole books from the state held by
 * DesktopDownloads. Each control reads downloads.ui, finds the item's row with rowOf, and derives
 * an add, remove or retry action. That action sets the control's label and what a click does,
 * through toggle or the book model's onClick. Refused adds become notes through addNote and are
 * passed to say. Book controls summarise the rows of all their chapters with bookSummary and pick
 * one action for the whole set.
 */
package com.talsatix.desktop.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talsatix.app.download.DownloadAction
import com.talsatix.app.download.DownloadGlyph
import com.talsatix.app.download.DownloadsUi
import com.talsatix.app.download.bookDownloadAction
import com.talsatix.app.download.bookDownloadLabelKey
import com.talsatix.app.download.bookDownloadable
import com.talsatix.app.download.downloadAction
import com.talsatix.app.download.downloadGlyph
import com.talsatix.app.download.downloadLabelKey
import com.talsatix.app.download.percentFor
import com.talsatix.app.download.rowOf
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocClickable
import com.talsatix.app.ui.DownloadEntry
import com.talsatix.app.ui.DownloadSlots
import com.talsatix.shared.download.BookSummary
import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.download.DownloadRow
import com.talsatix.shared.download.DownloadState
import com.talsatix.shared.download.bookSummary
import com.talsatix.shared.download.downloadable
import com.talsatix.shared.player.PlayableItem
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString
import java.util.HashSet

/** The note for a refused add, or null when there is none. */
fun addNote(add: DownloadAdd): OcStr? = when (add) {
    // Only disk-full and stream-only refusals have a note; any other value yields null and stays
    // silent.
    DownloadAdd.REFUSED_DISK_FULL -> OcStr.downloads_no_space
    DownloadAdd.REFUSED_STREAM_ONLY -> OcStr.downloads_stream_only
    else -> null
}

/** The label for a download action. */
internal fun actionKey(a: DownloadAction): OcStr = when (a) {
    DownloadAction.ADD -> OcStr.downloads_download
    DownloadAction.REMOVE -> OcStr.downloads_remove
    DownloadAction.RETRY -> OcStr.downloads_retry
}

// Desktop download slots: per-episode icon and text-plate controls plus book-level
// download buttons, all backed by [DesktopDownloads].
class DesktopDownloadSlots(
  private val downloads: DesktopDownloads,
  private val say: (OcStr) -> Unit,
) : DownloadSlots {

  // ---- download controls ------------------------------------------------------------------
  @Composable
  override fun stateText(itemId: String?): String? {
    // A null id gives no state text at all rather than an empty label.
    val id = itemId ?: return null
    val ui = downloads.ui
    // An item with no row also yields null.
    return rowOf(ui, id)?.let { stateTextOf(it, ui) }
  }

  @Composable
  override fun entry(itemId: String?): DownloadEntry? {
    val id = itemId ?: return null
    // The action is derived even when the item has no row, so any non-null id gets an entry.
    val action = downloadAction(rowOf(downloads.ui, id))
    return DownloadEntry(ocString(actionKey(action)), isRemove = action == DownloadAction.REMOVE)
  }

  @Composable
  override fun doneIds(): Set<String> {
    val rows = downloads.ui.rows
    // The id set is rebuilt only when the rows list changes, not on every recomposition.
    return remember(rows) { rows.filter { it.state == DownloadState.DONE }.mapTo(HashSet()) { it.item.id } }
  }

  @Composable
  override fun Button(item: PlayableItem, compact: Boolean, modifier: Modifier) {
    val refusal = downloadable(item)
    if (compact) {
      // Compact mode hides the control for any refusal; full mode below hides only live items and
      // shows a note for stream-only ones.
      if (refusal != null) return
      IconControl(item, modifier)
    } else {
      when (refusal) {
        DownloadAdd.REFUSED_LIVE -> return
        DownloadAdd.REFUSED_STREAM_ONLY -> {
          Text(
            ocString(OcStr.downloads_stream_only),
            modifier.padding(vertical = OcDimens.smallGap),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
          )
          return
        }
        else -> Unit
      }
      // Other refusals still fall through to the text plate.
      TextPlate(item, modifier)
    }
  }

  @Composable
  private fun stateTextOf(row: DownloadRow?, ui: DownloadsUi): String {
    // A percent is computed only when a row exists; without one the label key gets a null percent.
    val pct = row?.let { percentFor(ui, it) }
    val key = downloadLabelKey(row, pct, ui.waitingForNetwork, includePercentInProgress = true)
    // Only the progress label takes an argument, and a missing percent prints 0.
    return if (key == OcStr.downloads_progress) ocString(key, (pct ?: 0).toString()) else ocString(key)
  }

  @Composable
  private fun TextPlate(item: PlayableItem, modifier: Modifier) {
    val ui = downloads.ui
    val row = rowOf(ui, item.id)
    val action = downloadAction(row)
    val colors = MaterialTheme.colorScheme
    // The whole plate is the click target, labelled with the action it performs.
    Box(
      modifier = modifier
        .clip(RoundedCornerShape(OcDimens.cardCorner))
        .background(colors.surfaceVariant)
        .ocClickable(ocString(actionKey(action)), Role.Button) { toggle(item) }
        .padding(horizontal = OcDimens.smallGap, vertical = OcDimens.smallGap),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        stateTextOf(row, ui),
        color = if (action == DownloadAction.REMOVE && row?.state == DownloadState.DONE) {
          colors.primary
        } else {
          colors.onSurface
        },
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelLarge,
      )
    }
  }

  // ---- book-level download ------------------------------------------------------------------
  @Composable
  override fun BookButton(items: List<PlayableItem>, modifier: Modifier) {
    // Books that bookDownloadable rejects show no button at all.
    if (!bookDownloadable(items)) return
    val m = bookModel(items)
    val colors = MaterialTheme.colorScheme
    Box(
      modifier = modifier
        .size(OcDimens.nowPrimary)
        .clip(CircleShape)
        .background(colors.surfaceContainerHigh)
        .ocClickable(m.label, Role.Button, m.onClick),
      contentAlignment = Alignment.Center,
    ) {
      val s = m.summary
      // Active downloads take precedence over failures, failures over the done check, and the
      // plain download icon is the fallback.
      if (s.active > 0) {
        CircularProgressIndicator(
          progress = { if (s.total == 0) 0f else s.done.toFloat() / s.total },
          modifier = Modifier.size(OcDimens.nowPrimary - RING_INSET),
          color = colors.primary,
          strokeWidth = RING_STROKE,
          trackColor = colors.outlineVariant,
        )
        Icon(
          ocIcon(OcIcon.stop),
          contentDescription = null,
          modifier = Modifier.size(OcDimens.icon),
          tint = colors.onSurfaceVariant,
        )
      } else if (s.failed > 0) {
        Icon(ocIcon(OcIcon.alert), contentDescription = null, modifier = Modifier.size(OcDimens.icon), tint = colors.error)
      } else if (m.action == DownloadAction.REMOVE) {
        Icon(ocIcon(OcIcon.check_filled), contentDescription = null, modifier = Modifier.size(OcDimens.icon), tint = colors.primary)
      } else {
        Icon(ocIcon(OcIcon.download), contentDescription = null, modifier = Modifier.size(OcDimens.icon), tint = colors.onSurfaceVariant)
      }
    }
  }

  @Composable
  override fun BookStatus(items: List<PlayableItem>, modifier: Modifier) {
    if (!bookDownloadable(items)) return
    val m = bookModel(items)
    // The status line appears only while something is active or failed, so a fully done or
    // untouched book shows nothing.
    if (m.summary.active == 0 && m.summary.failed == 0) return
    Text(
      m.text,
      modifier,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.labelMedium,
    )
  }

  @Composable
  override fun ShowSwitch(podcastId: String, slug: String) { /* renders nothing on desktop */ }

  /**
   * Holds everything the book button and the status line need, built in one place so the two
   * agree.
   */
  private data class BookModel(
    val summary: BookSummary,
    val text: String,
    val label: String,
    val action: DownloadAction,
    val onClick: () -> Unit,
  )

  /**
   * Reads the row again at click time rather than using the action that was rendered.
   */
  fun toggle(item: PlayableItem) {
    val ui = downloads.ui
    when (downloadAction(rowOf(ui, item.id))) {
      // A refused add reports its note through say; results without a note are silent.
      DownloadAction.ADD -> downloads.add(item) { addNote(it)?.let(say) }
      DownloadAction.REMOVE -> downloads.remove(listOf(item.id))
      DownloadAction.RETRY -> downloads.retry(item.id)
    }
  }

  private companion object {
    /**
     * One stroke width serves both the book ring and the icon rings; the inset shrinks the book
     * ring inside its circle.
     */
    val RING_STROKE = 2.5.dp
    val RING_INSET = 8.dp
  }

  @Composable
  private fun bookModel(chapters: List<PlayableItem>): BookModel {
    val ui = downloads.ui
    // Ids are recomputed only when the chapter list changes, while row filtering runs on every
    // recomposition.
    val ids = remember(chapters) { chapters.mapTo(HashSet()) { it.id } }
    val mine = ui.rows.filter { it.item.id in ids }
    val summary = bookSummary(mine)
    // The chapter count is passed alongside the summary because chapters with no row are absent
    // from mine and so from the summary.
    val action = bookDownloadAction(summary, chapters.size)
    val labelKey = bookDownloadLabelKey(summary, chapters.size, ui.waitingForNetwork)
    // Only the book progress label takes the done and total counts, for example 3 and 12.
    val text = if (labelKey == OcStr.downloads_book_progress) {
      ocString(labelKey, summary.done.toString(), summary.total.toString())
    } else {
      ocString(labelKey)
    }
    val label = ocString(
      when (action) {
        DownloadAction.ADD -> OcStr.downloads_download_book
        DownloadAction.REMOVE -> OcStr.downloads_remove_book
        DownloadAction.RETRY -> OcStr.downloads_retry
      },
    )
    // The lambda captures this composition's action and rows, so a click acts on that snapshot.
    val onClick: () -> Unit = {
      when (action) {
        DownloadAction.ADD -> {
          // Only the first add note of the batch is announced.
          val told = java.util.concurrent.atomic.AtomicBoolean(false)
          chapters.forEach { ch -> downloads.add(ch) { r -> addNote(r)?.let { if (told.compareAndSet(false, true)) say(it) } } }
        }
        // Remove drops every chapter that has a row, whatever its state.
        DownloadAction.REMOVE -> downloads.remove(mine.map { it.item.id })
        // Retry touches only FAILED chapters and leaves active or done ones alone.
        DownloadAction.RETRY -> mine.filter { it.state == DownloadState.FAILED }.forEach { downloads.retry(it.item.id) }
      }
    }
    return BookModel(summary, text, label, action, onClick)
  }

  @Composable
  private fun IconControl(item: PlayableItem, modifier: Modifier) {
    val ui = downloads.ui
    val row = rowOf(ui, item.id)
    val action = downloadAction(row)
    val pct = row?.let { percentFor(ui, it) }
    val colors = MaterialTheme.colorScheme
    val iconSize = OcDimens.icon
    Box(
      modifier = modifier.ocClickable(ocString(actionKey(action)), Role.Button) { toggle(item) },
      contentAlignment = Alignment.Center,
    ) {
      // QUEUED draws an indeterminate ring, while PROGRESS draws one filled to the percent.
      when (downloadGlyph(row, pct)) {
        DownloadGlyph.NONE -> Icon(
          ocIcon(OcIcon.download),
          contentDescription = null,
          modifier = Modifier.size(iconSize),
          tint = colors.onSurfaceVariant,
        )
        DownloadGlyph.QUEUED -> CircularProgressIndicator(
          modifier = Modifier.size(iconSize),
          color = colors.primary,
          strokeWidth = RING_STROKE,
        )
        DownloadGlyph.PROGRESS -> CircularProgressIndicator(
          progress = { (pct ?: 0) / 100f },
          modifier = Modifier.size(iconSize),
          color = colors.primary,
          strokeWidth = RING_STROKE,
          trackColor = colors.surfaceVariant,
        )
        DownloadGlyph.DONE -> Icon(
          ocIcon(OcIcon.check_filled),
          contentDescription = null,
          modifier = Modifier.size(iconSize),
          tint = colors.primary,
        )
        DownloadGlyph.FAILED -> Icon(ocIcon(OcIcon.alert), contentDescription = null, modifier = Modifier.size(iconSize), tint = colors.error)
      }
    }
  }
}
