/*
 * Shows a compact player bar bound to PlaybackPort.now, and nothing while no item is loaded. A tap
 * on the row opens Now Playing, and the middle button toggles play and pause. On desktop, skip
 * buttons flank that button for items that are not live, and a queue button follows. The bar and
 * its play button carry test ids.
 */
package com.talsatix.app.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcArtworkTile
import com.talsatix.shared.player.PlaybackPort
import com.talsatix.shared.player.SkipDir
import com.talsatix.shared.player.SkipLengths
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Test tags for the bar row and its play button.
 */
const val MINI_BAR_ID = "minibar"
const val MINI_BAR_PLAY_ID = "minibar.play"

/**
 * The bar under the page while something is loaded: a tap opens Now Playing ([onExpand]), the
 * button plays or pauses. On desktop it also skips by [skip] and opens the queue ([onQueue]).
 */
@Composable
fun MiniBar(
    p: PlaybackPort,
    onExpand: () -> Unit,
    isDesktop: Boolean = false,
    onQueue: (() -> Unit)? = null,
    skip: SkipLengths? = null,
) {
    // Returning before the Surface means the bar takes no space at all when nothing is loaded.
    val now = p.now ?: return
    Surface(color = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onExpand).ocTestId(MINI_BAR_ID)
                .padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The song's artwork wins when there is one, and the item's artwork is used both when
            // it is null and as the tile's fallback url.
            OcArtworkTile(now.songArtwork ?: now.artwork, now.title, fallbackUrl = now.artwork)
            // weight(1f) lets the text column take the free width, so the buttons stay at the end.
            // Both lines stay on one line with an ellipsis.
            Column(Modifier.weight(1f).padding(horizontal = OcDimens.gap)) {
                Text(now.title, style = MaterialTheme.typography.bodyLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                now.subtitle?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The back button needs desktop, a non-null skip and an item that is not live. Only
            // whether skip is present is checked here; the length used comes from the port's skip.
            if (isDesktop && skip != null && !now.kind.isLive()) {
                IconButton({ p.skip(SkipDir.BACK) }) { Icon(ocIcon(OcIcon.skip_back), ocString(OcStr.desktop_keys_skip_back)) }
            }
            // The icon and its spoken label both follow now.playing, so they always describe what
            // a tap will do.
            IconButton({ p.toggle() }, Modifier.ocTestId(MINI_BAR_PLAY_ID)) {
                Icon(
                    ocIcon(if (now.playing) OcIcon.pause else OcIcon.play),
                    ocString(if (now.playing) OcStr.player_pause else OcStr.player_play),
                )
            }
            // Has the same condition as the back button, so back and forward appear together
            // around play.
            if (isDesktop && skip != null && !now.kind.isLive()) {
                IconButton({ p.skip(SkipDir.FORWARD) }) { Icon(ocIcon(OcIcon.skip_forward), ocString(OcStr.desktop_keys_skip_forward)) }
            }
            // The queue button needs both desktop and a callback.
            if (isDesktop && onQueue != null) TextButton(onQueue) { Text(ocString(OcStr.np_queue)) }
        }
    }
}
