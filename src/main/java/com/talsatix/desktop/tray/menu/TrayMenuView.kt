/*
 * Draws a tray popup from a TrayMenu model and the current NavState, and remembers nothing but the
 * scroll position. TrayMenuView lays out an optional now-playing plate, an optional three-button
 * transport row, a separator and the rows, and hands each item to TransportButton or RowItem.
 * Hovering an enabled item reports a copied NavState through onNav. Clicks on actions and
 * transport buttons send a NavEffect through onEffect, while section clicks only go through onNav.
 * The caller must pass the new NavState back in before focus highlights and opened sections change
 * on screen.
 */
@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.talsatix.desktop.tray.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talsatix.desktop.tray.TrayCommand
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

// Test tags of the menu's semantics nodes.
const val TRAY_MENU = "traymenu"
/**
 * Each tag is the TRAY_MENU prefix plus a suffix, such as "traymenu.play" for the play button, so
 * tests can find each node by a fixed string.
 */
const val TRAY_MENU_NOW = "$TRAY_MENU.now"
const val TRAY_MENU_PREV = "$TRAY_MENU.prev"
const val TRAY_MENU_PLAY = "$TRAY_MENU.play"
const val TRAY_MENU_NEXT = "$TRAY_MENU.next"
/** Per-row tag prefix: [TRAY_MENU_ROW] + the row id. */
const val TRAY_MENU_ROW = "$TRAY_MENU.row."

/**
 * This opacity is used for disabled transport buttons and disabled row labels. RowItem fades only
 * the label text, while TransportButton fades the whole circle.
 */
private const val DISABLED_ALPHA = 0.38f

// Renders the tray menu: now-playing plate, transport cluster and rows.
// Hover moves the navigation focus through onNav; activation goes out
// through onEffect.
@Composable
fun TrayMenuView(
    menu: TrayMenu,
    nav: NavState,
    onNav: (NavState) -> Unit,
    onEffect: (NavEffect) -> Unit,
    maxHeightDp: Int,
) {
    val cs = MaterialTheme.colorScheme
    // A menu taller than maxHeightDp scrolls instead of clipping.
    val scroll = rememberScrollState()
    // Overflow depends on nav.expanded because an opened section adds its children to the height.
    // When the menuHeightDp estimate exceeds maxHeightDp, the column is pinned to maxHeightDp and
    // scrolls; otherwise it keeps its natural height.
    val overflow = menuHeightDp(menu, nav.expanded) > maxHeightDp
    Column(
        modifier = Modifier
            .width(300.dp)
            .background(cs.surfaceContainer)
            .testTag(TRAY_MENU)
            .then(
                if (overflow) {
                    // The height is fixed before verticalScroll so the scroll container has a
                    // bounded viewport. The padding applied after it sits inside the scrolled
                    // content.
                    Modifier
                        .height(maxHeightDp.dp)
                        .verticalScroll(scroll)
                } else {
                    // Without overflow no height is forced, so the column wraps its content.
                    Modifier
                },
            )
            .padding(6.dp),
    ) {
        // 1. now-playing plate — omitted WHOLLY when absent.
        menu.now?.let { now ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (now.artist != null) (32 + 20 * 1).dp else 36.dp)
                    .padding(horizontal = 12.dp)
                    .testTag(TRAY_MENU_NOW),
                verticalArrangement = Arrangement.Center,
            ) {
                // The plate's height was set above to 52dp (32 + 20) when an artist line follows,
                // and to 36dp for a title alone. The title is held to one ellipsized line so a
                // long title cannot grow past that height.
                Text(
                    text = now.title,
                    color = cs.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                )
                // A null artist draws no second line, which matches the shorter 36dp plate.
                now.artist?.let {
                    Text(
                        text = it,
                        color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                    )
                }
            }
        }
        // 2. transport cluster.
        menu.transport?.let { t ->
            Row(
                modifier = Modifier.fillMaxWidth().height(48.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Transport focus is one MenuFocus.Transport value plus nav.slot. Slots 0, 1 and 2
                // are previous, play/pause and next, so a button is highlighted only when both the
                // focus and the slot match.
                val onTransport = nav.focus is MenuFocus.Transport
                // Previous is enabled only by t.canPrevious. When it is disabled, TransportButton
                // ignores both hover and clicks, so focus cannot land on it by pointer.
                TransportButton(
                    icon = OcIcon.skip_back,
                    label = ocString(OcStr.np_previous),
                    tag = TRAY_MENU_PREV,
                    enabled = t.canPrevious,
                    focused = onTransport && nav.slot == 0,
                    primary = false,
                    onHover = { onNav(nav.copy(focus = MenuFocus.Transport, slot = 0)) },
                    onClick = { onEffect(NavEffect.Press(TrayCommand.PREVIOUS)) },
                )
                // Fixed 12dp spacers keep the three buttons evenly spaced while the Row's Center
                // arrangement centres them as one group.
                Box(Modifier.width(12.dp))
                // Play/pause is always enabled, and its icon and label follow t.playing. For
                // example, while playing it shows the pause icon and label but still sends
                // PLAY_PAUSE.
                TransportButton(
                    icon = if (t.playing) OcIcon.pause else OcIcon.play,
                    label = ocString(if (t.playing) OcStr.player_pause else OcStr.player_play),
                    tag = TRAY_MENU_PLAY,
                    enabled = true,
                    focused = onTransport && nav.slot == 1,
                    primary = true,
                    onHover = { onNav(nav.copy(focus = MenuFocus.Transport, slot = 1)) },
                    onClick = { onEffect(NavEffect.Press(TrayCommand.PLAY_PAUSE)) },
                )
                Box(Modifier.width(12.dp))
                // Next mirrors previous: it is gated by t.canNext and sits in slot 2.
                TransportButton(
                    icon = OcIcon.skip_forward,
                    label = ocString(OcStr.tune_next),
                    tag = TRAY_MENU_NEXT,
                    enabled = t.canNext,
                    focused = onTransport && nav.slot == 2,
                    primary = false,
                    onHover = { onNav(nav.copy(focus = MenuFocus.Transport, slot = 2)) },
                    onClick = { onEffect(NavEffect.Press(TrayCommand.NEXT)) },
                )
            }
        }
        // 3. separator — between the plate/transport block and the rows,
        // drawn only when both are present.
        if ((menu.now != null || menu.transport != null) && menu.rows.isNotEmpty()) {
            // With no plate and no transport nothing sits above the rows, and with no rows nothing
            // sits below, so either case skips this rule.
            Rule()
        }
        // 4. rows.
        for (row in menu.rows) {
            // Rows are drawn in list order, and a MenuRow.Rule entry draws the same separator as
            // the header rule.
            when (row) {
                is MenuRow.Rule -> Rule()
                is MenuRow.Action -> {
                    // Focus is matched by row id, so two rows sharing an id would both highlight
                    // when either one is focused.
                    val focused = nav.focus == MenuFocus.Row(row.id)
                    RowItem(
                        label = row.label,
                        rowTag = "$TRAY_MENU_ROW${row.id}",
                        enabled = row.enabled,
                        focused = focused,
                        height = 36.dp,
                        indent = 12.dp,
                        style = MaterialTheme.typography.bodyMedium,
                        onHover = { onNav(nav.copy(focus = MenuFocus.Row(row.id))) },
                        onClick = { onEffect(NavEffect.Run(row)) },
                    )
                }
                // Submenu parent — a chevron shows whether it is open;
                // clicking it toggles its children.
                is MenuRow.Section -> {
                    // nav.expanded holds a single id, so opening one section closes any other
                    // section that was open.
                    val open = nav.expanded == row.id
                    // Toggling also moves focus onto the parent, so a click or an accessibility
                    // expand leaves the highlight on the section it acted on. Expanded becomes
                    // null if the section was open, and otherwise becomes this row's id.
                    val toggle = {
                        onNav(
                            nav.copy(
                                focus = MenuFocus.Row(row.id),
                                expanded = if (open) null else row.id,
                            ),
                        )
                    }
                    // The parent is passed as always enabled, so it can always be hovered, clicked
                    // and toggled.
                    val parentFocused = nav.focus == MenuFocus.Row(row.id)
                    RowItem(
                        label = row.label,
                        rowTag = "$TRAY_MENU_ROW${row.id}",
                        enabled = true,
                        focused = parentFocused,
                        height = 36.dp,
                        indent = 12.dp,
                        style = MaterialTheme.typography.bodyMedium,
                        onHover = { onNav(nav.copy(focus = MenuFocus.Row(row.id))) },
                        // 0deg collapsed, 180deg expanded.
                        chevron = if (open) 180f else 0f,
                        expandState = open,
                        onToggle = toggle,
                        onClick = { toggle() },
                    )
                    // Children are drawn only while their section is open, directly below the
                    // parent. They use a 32dp height and 24dp indent, against 36dp and 12dp for
                    // top-level rows.
                    if (open) {
                        for (child in row.children) {
                            // Hovering a child sets MenuFocus.Row with the child's id. Clicking it
                            // sends NavEffect.Run carrying the child itself, not its parent
                            // section.
                            val childFocused = nav.focus == MenuFocus.Row(child.id)
                            RowItem(
                                label = child.label,
                                rowTag = "$TRAY_MENU_ROW${child.id}",
                                enabled = child.enabled,
                                focused = childFocused,
                                height = 32.dp,
                                indent = 24.dp,
                                style = MaterialTheme.typography.bodySmall,
                                onHover = { onNav(nav.copy(focus = MenuFocus.Row(child.id))) },
                                onClick = { onEffect(NavEffect.Run(child)) },
                            )
                        }
                    }
                }
            }
        }
    }
}

// outline_variant rule inset 4 above/below — a 1dp line in a 9dp band.
@Composable
private fun Rule() {
    val cs = MaterialTheme.colorScheme
    // The modifier order makes the band: height(9) sets the slot, and vertical padding of 4 on
    // each side leaves 9 - 4 - 4 = 1dp inside it. The background paints only that inner 1dp.
    Box(
        Modifier
            .fillMaxWidth()
            .height(9.dp)
            .padding(vertical = 4.dp)
            .background(cs.outlineVariant)
            .height(1.dp),
    )
}

// Circular transport button — disabled buttons are drawn at DISABLED_ALPHA;
// primary is the accent button; hover moves the navigation focus. A focused
// slot gets a surfaceVariant background, or a ring when it is the primary one.
@Composable
private fun TransportButton(
    icon: OcIcon,
    label: String,
    tag: String,
    enabled: Boolean,
    focused: Boolean,
    primary: Boolean,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Alpha comes before clip and background, so a disabled button dims its fill and icon
    // together. The primary fill stays cs.primary whether the button is focused or not, which is
    // why focus on it needs the ring.
    Box(
        modifier = Modifier
            .size(if (primary) 40.dp else 36.dp)
            .alpha(if (enabled) 1f else DISABLED_ALPHA)
            .clip(CircleShape)
            .testTag(tag)
            .background(
                if (primary) cs.primary else if (focused) cs.surfaceVariant else Color.Transparent,
            )
            .then(
                if (primary && focused) Modifier.border(2.dp, cs.onSurface, CircleShape) else Modifier,
            )
            .onPointerEvent(PointerEventType.Enter) { if (enabled) onHover() }
            .semantics {
                // The label becomes the button node's accessibility name, together with the Button
                // role.
                contentDescription = label
                role = Role.Button
            }
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = ocIcon(icon),
            contentDescription = null, // merged onto the button above
            modifier = Modifier.size(if (primary) 22.dp else 20.dp),
            tint = if (primary) cs.onPrimary else cs.onSurface,
        )
    }
}

// One menu row — focused rows get a surfaceVariant background, disabled rows
// a faded label, and the indent grows with depth. A non-null `chevron` marks
// a submenu parent and gives the rotation of its disclosure glyph.
@Composable
private fun RowItem(
    label: String,
    rowTag: String,
    enabled: Boolean,
    focused: Boolean,
    height: androidx.compose.ui.unit.Dp,
    indent: androidx.compose.ui.unit.Dp,
    style: androidx.compose.ui.text.TextStyle,
    onHover: () -> Unit,
    onClick: () -> Unit,
    chevron: Float? = null,
    // Submenu parents expose expand/collapse semantics actions.
    expandState: Boolean? = null,
    onToggle: () -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    // Clip comes before background, so the focus fill gets 6dp rounded corners. Padding comes
    // after clickable, so the indent area is still part of the click target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(6.dp))
            .testTag(rowTag)
            .background(if (focused && enabled) cs.surfaceVariant else Color.Transparent)
            .onPointerEvent(PointerEventType.Enter) { if (enabled) onHover() }
            .semantics {
                // When expandState is null (actions and children), no expand or collapse action is
                // added. False offers expand and true offers collapse; each one runs onToggle and
                // returns true to report that it was handled.
                role = Role.Button
                if (expandState == false) {
                    expand {
                        onToggle()
                        true
                    }
                }
                if (expandState == true) {
                    collapse {
                        onToggle()
                        true
                    }
                }
            }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = indent, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes the remaining width and ellipsizes when too long.
        Text(
            text = label,
            modifier = Modifier.weight(1f).alpha(if (enabled) 1f else DISABLED_ALPHA),
            style = style,
            color = cs.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // Only section parents pass a chevron. The same chevron_down glyph is rotated by the given
        // degrees, so 180 turns it upside down while the section is open.
        chevron?.let {
            Icon(
                painter = ocIcon(OcIcon.chevron_down),
                contentDescription = null,
                modifier = Modifier.size(18.dp).rotate(it),
                tint = cs.onSurfaceVariant,
            )
        }
    }
}
