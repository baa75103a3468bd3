package com.talsatix.desktop.shell.chrome

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.icons.ocWordmark
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/* The app's own window chrome.
 *
 * One header, three layers:
 *   - A drag-move surface spanning the whole header.
 *   - The wordmark, centred in the header.
 *   - A row with back / forward on the left (when navigation is given), the
 *     menu slot on the right, the optional mode switch, and — when the app
 *     draws its own window buttons — minimise and close.
 *
 * Window chrome stays LTR regardless of the app's language. */

// Test tags, stable across languages.
const val CHROME_WORDMARK = "chrome.wordmark"
const val CHROME_DRAG = "chrome.drag"
const val CHROME_MENU = "chrome.menu"
const val CHROME_MINIMISE = "chrome.minimise"
const val CHROME_CLOSE = "chrome.close"
const val CHROME_BACK = "chrome.back"
const val CHROME_FORWARD = "chrome.forward"
const val CHROME_MODE_SWITCH = "chrome.mode.switch"

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HeaderTooltip(text: String, content: @Composable () -> Unit) {
    // Short hover delay so the small mode toggle explains itself quickly.
    TooltipArea(
        tooltip = {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                shadowElevation = 4.dp,
            ) {
                Text(
                    text,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        },
        delayMillis = 400,
        content = content,
    )
}

@Composable
fun WindowChrome(
    flags: ChromeFlags,
    onMinimise: () -> Unit,
    onClose: () -> Unit,
    drag: @Composable (Modifier) -> Unit = {},
    menu: @Composable () -> Unit = {},
    nav: ChromeNav? = null,
    modeSwitch: ModeSwitch? = null,
) {
    // Forcing LTR makes Arrangement.Start and the spacers resolve left to right, so back and
    // forward stay on the left and the window buttons stay on the right even in a right-to-left
    // language.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // The header is exactly flags.headerDp tall. Its three children stack in declaration
        // order, so the drag surface is drawn first and the wordmark and button row sit above it.
        Box(
            Modifier
                .fillMaxWidth()
                .height(flags.headerDp.dp)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // The drag slot gets a modifier sized to the whole header and tagged CHROME_DRAG. The
            // slot must apply that modifier to its own content, or the surface gets neither the
            // size nor the tag. The default slot draws nothing.
            drag(Modifier.matchParentSize().testTag(CHROME_DRAG))
            // The mark follows the header height, capped at 28 dp.
            val wordmarkHeight = minOf(28, flags.headerDp - 6)
            // Worked example: a headerDp of 30 gives min(28, 24), a 24 dp mark. From headerDp 34
            // upward the mark stays at 28 dp.
            Image(
                painter = ocWordmark(),
                contentDescription = null,
                modifier = Modifier.align(Alignment.Center).height(wordmarkHeight.dp).testTag(CHROME_WORDMARK),
            )
            // The row fills the header and centres every control vertically, so buttons of 28 dp
            // and 32 dp line up on one axis.
            Row(
                Modifier.matchParentSize(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (nav == null) {
                    // Without navigation, the leading gap is the platform inset plus 12 dp,
                    // matching the 12 dp trailing gap used when the app has no window buttons.
                    Spacer(Modifier.width((flags.leadingInsetDp + 12).dp))
                } else {
                    // With navigation, the gap shrinks to inset plus 6 dp. At an inset of 0 that
                    // gives 6 + 28 + 2 + 28 = 64 dp before the flexible spacer.
                    Spacer(Modifier.width((flags.leadingInsetDp + 6).dp))
                    // canBack() is read each time WindowChrome composes. The button's enabled
                    // state and dimming follow whatever it returned at the last composition.
                    ChromeButton(
                        label = ocString(OcStr.top_bar_back),
                        tag = CHROME_BACK,
                        onClick = nav.onBack,
                        enabled = nav.canBack(),
                        size = 28.dp,
                    ) { NavGlyph(mirrored = false) }
                    Spacer(Modifier.width(2.dp))
                    ChromeButton(
                        label = ocString(OcStr.desktop_window_forward),
                        tag = CHROME_FORWARD,
                        onClick = nav.onForward,
                        enabled = nav.canForward(),
                        size = 28.dp,
                    ) { NavGlyph(mirrored = true) }
                }
                // This weighted spacer takes all the leftover width. It pushes the menu, the mode
                // switch and the window buttons against the right edge.
                Spacer(Modifier.weight(1f))
                // The wrapper Box carries the CHROME_MENU tag, so the tag is present even when the
                // menu slot draws nothing.
                Box(Modifier.testTag(CHROME_MENU)) { menu() }
                if (modeSwitch != null) {
                    // The control names the mode it switches TO — not the
                    // state you're in — so "Wide" isn't mistaken for a label.
                    val target = ocString(
                        if (modeSwitch.wide) OcStr.desktop_window_compact else OcStr.desktop_window_wide,
                    )
                    // The 2 dp gap separates the menu slot from the mode toggle and is only added
                    // when the toggle is shown.
                    Spacer(Modifier.width(2.dp))
                    // The tooltip and the button label use the same target string, so the hover
                    // text and the accessible name always agree.
                    HeaderTooltip(target) {
                        ChromeButton(
                            label = target,
                            tag = CHROME_MODE_SWITCH,
                            onClick = modeSwitch.onToggle,
                        ) {
                            // The icon also shows the target mode: in wide mode it draws
                            // window_compact, otherwise window_wide.
                            Icon(
                                painter = ocIcon(
                                    if (modeSwitch.wide) OcIcon.window_compact else OcIcon.window_wide,
                                ),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
                // When flags.ownButtons is false, minimise and close are not drawn, and onMinimise
                // and onClose are never called from here.
                if (flags.ownButtons) {
                    ChromeButton(
                        label = ocString(OcStr.desktop_window_minimise),
                        tag = CHROME_MINIMISE,
                        onClick = onMinimise,
                    ) {
                        Icon(
                            painter = ocIcon(OcIcon.window_minimise),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // Close is the last control in the row, so it sits closest to the right edge,
                    // with only the 4 dp spacer after it.
                    ChromeButton(
                        label = ocString(OcStr.desktop_window_close),
                        tag = CHROME_CLOSE,
                        onClick = onClose,
                    ) {
                        Icon(
                            painter = ocIcon(OcIcon.window_close),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // With own buttons the trailing gap is 4 dp, which keeps close near the window
                    // corner. Without them it is 12 dp.
                    Spacer(Modifier.width(4.dp))
                } else {
                    Spacer(Modifier.width(12.dp))
                }
            }
        }
    }
}

/**
 * Back / forward glyph. Forward is the back glyph mirrored, so the pair
 * shares one shape. Disabled is communicated through the button's alpha,
 * not a different icon.
 */
@Composable
private fun NavGlyph(mirrored: Boolean) {
    // The 18 dp glyph sits centred in a 28 dp button. scaleX = -1 flips it about the layer's
    // centre, so the mirrored glyph keeps the same position.
    Icon(
        painter = ocIcon(OcIcon.back),
        contentDescription = null,
        modifier = Modifier
            .size(18.dp)
            .then(if (mirrored) Modifier.graphicsLayer { scaleX = -1f } else Modifier),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** A square, flat, themed window-chrome button matching the header tone. */
@Composable
private fun ChromeButton(
    label: String,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    size: Dp = 32.dp,
    glyph: @Composable () -> Unit,
) {
    // remember keeps one interaction source across recompositions, so the hover state is not lost
    // when the button recomposes.
    val source = remember { MutableInteractionSource() }
    // hovered becomes true only through the hoverable modifier below, which is fed this same
    // source.
    val hovered by source.collectIsHoveredAsState()
    // Alpha animates between 1 and 0.38 over 150 ms whenever enabled changes. For example, the
    // back button fades when canBack() turns false.
    val alpha by animateFloatAsState(if (enabled) 1f else 0.38f, tween(150))
    // clip runs before background, so the hover fill gets the 6 dp rounded corners. The fill
    // appears only when the button is both enabled and hovered. A disabled button ignores clicks
    // and shows no hover fill.
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(6.dp))
            .background(
                if (enabled && hovered) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
            )
            .hoverable(source)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the glyph into this node, so the label is the button's
                // only description (its glyph passes contentDescription = null). disabled() marks
                // it as unavailable to assistive tools.
                contentDescription = label; role = Role.Button; if (!enabled) disabled()
            }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) { Box(Modifier.graphicsLayer { this.alpha = alpha }) { glyph() } }
}
