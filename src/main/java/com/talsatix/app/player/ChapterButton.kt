/*
 * Provides the chapter controls of Now Playing: a button that opens the chapter list, and a row
 * for each chapter. The row as a whole plays its chapter, and it gets a link button only when the
 * chapter has a url.
 */
package com.talsatix.app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.talsatix.app.detail.clockText
import com.talsatix.app.theme.OcDimens
import com.talsatix.shared.show.EpisodeChapter
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The button that opens the chapter list; [active] (bold) while the list is open. */
@Composable
fun ChapterButton(enabled: Boolean, active: Boolean, onClick: () -> Unit) {
    TextButton(onClick, enabled = enabled) {
        // A null weight leaves the theme's default weight, so only the active state is drawn bold.
        Text(ocString(OcStr.np_chapters), fontWeight = if (active) FontWeight.Bold else null)
    }
}

/** A chapter's start and title, bold when [current]; [onClick] plays it, [onLink] opens its link where it has one. */
@Composable
fun EpisodeChapterRow(chapter: EpisodeChapter, current: Boolean, onClick: () -> Unit, onLink: () -> Unit) {
    // clickable comes before padding, so the whole padded, full-width row of at least the minimum
    // touch height takes the tap.
    Row(
        Modifier.fillMaxWidth().heightIn(min = OcDimens.minTouch).clickable(onClick = onClick)
            .padding(horizontal = OcDimens.screenPadding),
        horizontalArrangement = Arrangement.spacedBy(OcDimens.gap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The chapter start is shown as clock text from its start in milliseconds.
        Text(clockText(chapter.startMs), style = MaterialTheme.typography.labelMedium)
        // weight(1f) gives the title all the remaining width, so the time and the link button keep
        // their natural size at the ends.
        Text(
            chapter.title,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = if (current) FontWeight.Bold else null,
        )
        // The link button takes its own tap, so tapping it runs onLink rather than the row's
        // onClick.
        if (chapter.url != null) TextButton(onLink) { Text(ocString(OcStr.show_website)) }
    }
}
