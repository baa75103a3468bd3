/*
 * Renders the header's account button and its drop-down panel, which share one HeaderMenuState
 * whose open flag the button toggles and the panel clears. HeaderMenu draws a 32dp person
 * pictogram whose tint and busy dot follow the HeaderAccount variant. HeaderMenuPanel is placed
 * separately and reads the same flag, showing a backdrop, a back handler and the menu surface only
 * while it is true. Rows come from the account variant first, then from extraItems in list order,
 * and each enabled row closes the menu before running its action. Both composables render nothing
 * when the account is None and extraItems is empty.
 */
package com.talsatix.desktop.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.platform.OcBackHandler
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** The affordance test tag. */
const val CHROME_ACCOUNT = "chrome.account"

/** The open-menu test tag, stamped on [HeaderMenuPanel]. */
const val CHROME_ACCOUNT_MENU = "chrome.account.menu"

/**
 * The header account affordance — a person pictogram that toggles the menu on click. For
 * [HeaderAccount.None] with no extra items nothing is rendered.
 */
@Composable
fun HeaderMenu(
    account: HeaderAccount,
    state: HeaderMenuState,
    extraItems: List<HeaderItem> = emptyList(),
) {
    // This is the same condition the panel checks, so the button and the panel vanish together; a
    // None account with extra items still shows the button.
    if (account == HeaderAccount.None && extraItems.isEmpty()) return
    val accountLabel = ocString(OcStr.acct_title)
    // Hover plate; the open state shows the same plate.
    val hoverSource = remember { MutableInteractionSource() }
    // This is true only while a pointer is over the box, because the hoverable modifier below
    // feeds hoverSource; a change recomposes the background.
    val hovered by hoverSource.collectIsHoveredAsState()
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // The clip comes before the background and clickable, so both the plate and the click ripple
    // are cut to the 6dp rounded corners.
    Box(
        modifier =
            Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(6.dp))
                .testTag(CHROME_ACCOUNT)
                .background(
                    if (hovered || state.open) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent,
                )
                .hoverable(hoverSource)
                // Tells assistive tech this is a button that toggles the menu.
                .semantics {
                    // The icon below passes a null description, so this label is the only name
                    // assistive tech reads for the button.
                    contentDescription = accountLabel
                    role = Role.Button
                }
                .clickable { state.open = !state.open },
        contentAlignment = Alignment.Center,
    ) {
        // Only SignedIn gets the primary tint; SignedOut, Busy and None all use the
        // onSurfaceVariant ink.
        Icon(
            painter = ocIcon(OcIcon.user),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = if (account is HeaderAccount.SignedIn) MaterialTheme.colorScheme.primary else ink,
        )
        // The busy marker — a small dot over the pictogram.
        if (account == HeaderAccount.Busy) {
            // The dot is aligned TopEnd in the 32dp box, so it sits at the box corner rather than
            // on the 20dp icon, and because it is declared after the Icon it draws on top.
            Box(
                modifier =
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
            )
        }
    }
}

/**
 * The dismissable account-menu panel: a full-size transparent backdrop that closes on click,
 * a back handler that closes the menu, and the menu surface placed [topDp] / [endDp] from the
 * top-end corner.
 */
@Composable
fun HeaderMenuPanel(
    account: HeaderAccount,
    state: HeaderMenuState,
    onSignIn: () -> Unit,
    onSignOut: () -> Unit,
    onOpenYou: () -> Unit,
    extraItems: List<HeaderItem> = emptyList(),
    // Panel placement under the affordance.
    topDp: Int = 40,
    endDp: Int = 8,
) {
    // Nothing to show while closed, or with neither an account nor extra items.
    if (!state.open || (account == HeaderAccount.None && extraItems.isEmpty())) return

    // Back dismisses the open menu.
    OcBackHandler { state.open = false }

    // The panel fills its parent, so outside clicks are only caught inside that parent, and the
    // TopEnd offsets are measured from its corner.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A full-size transparent click target without indication that closes the menu.
        val scrimSource = remember { MutableInteractionSource() }
        // The backdrop is declared before the Surface, so the Surface draws above it and keeps its
        // own clicks, while clicks anywhere else land here; the null indication avoids a
        // full-screen ripple.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .clickable(interactionSource = scrimSource, indication = null) {
                        state.open = false
                    },
        )
        // With the defaults, the surface's top edge sits 40dp below the container top and 8dp in
        // from its end edge, and its width is clamped to 200–300dp whatever the text length.
        Surface(
            modifier =
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = topDp.dp, end = endDp.dp)
                    .widthIn(min = 200.dp, max = 300.dp)
                    .testTag(CHROME_ACCOUNT_MENU),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceContainerHigh,
            tonalElevation = 2.dp,
            shadowElevation = 8.dp,
        ) {
            Column(
                modifier = Modifier.padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val accountLabel = ocString(OcStr.acct_title)
                when (account) {
                    is HeaderAccount.SignedIn -> {
                        // This informational row is disabled, so its onClick never runs; it
                        // neither closes the menu nor acts.
                        item(
                            state,
                            ocString(OcStr.sign_in_signed_in_as, account.name),
                            enabled = false,
                        )
                        // When untilQuit is set, a second disabled row appears under the name.
                        if (account.untilQuit) {
                            item(state, ocString(OcStr.desktop_sign_in_until_quit), enabled = false)
                        }
                        item(state, accountLabel, act = onOpenYou)
                        item(state, ocString(OcStr.sign_out), act = onSignOut)
                    }
                    HeaderAccount.SignedOut -> item(state, ocString(OcStr.you_sign_in), act = onSignIn)
                    // Busy offers only the account page, with no sign-in or sign-out row.
                    HeaderAccount.Busy -> item(state, accountLabel, act = onOpenYou)
                    // None adds no rows, so the menu shows only the extra items.
                    HeaderAccount.None -> Unit
                }
                extraItems.forEach { extra ->
                    // Stamp the carrier item with its own tag.
                    Box(modifier = Modifier.testTag(extra.tag)) {
                        // The value is read into a local so the null check below smart-casts it to
                        // Boolean inside the lambdas.
                        val checked = extra.checked
                        // A null value gives a plain action row; true or false give a toggle row
                        // that shows a check mark only when true.
                        if (checked == null) {
                            item(state, ocString(extra.label), act = extra.onClick)
                        } else {
                            // A switch-like row: the label plus a check mark; closes the
                            // menu, then fires the action.
                            val text = ocString(extra.label)
                            // Unlike item, this row is always enabled, whatever the checked value.
                            DropdownMenuItem(
                                text = { Text(text) },
                                onClick = {
                                    state.open = false
                                    extra.onClick()
                                },
                                trailingIcon = {
                                    Text(
                                        text = if (checked) "✓" else "",
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                },
                                modifier =
                                    Modifier.semantics {
                                        // The role and toggleable state let screen readers
                                        // announce on or off, since the visible mark is only a
                                        // text glyph and is empty when false.
                                        role = Role.Switch
                                        toggleableState = ToggleableState(checked)
                                    },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One account-menu row: closes the menu, then acts. */
@Composable
private fun item(
    state: HeaderMenuState,
    text: String,
    enabled: Boolean = true,
    act: () -> Unit = {},
) {
    // The menu is closed before act runs, so an act that sets state.open back to true leaves it
    // open; the default empty act makes the row only close the menu.
    DropdownMenuItem(
        text = { Text(text) },
        onClick = {
            state.open = false
            act()
        },
        enabled = enabled,
    )
}
