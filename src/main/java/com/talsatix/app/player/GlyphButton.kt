package com.talsatix.app.player

import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talsatix.app.detail.clockText
import com.talsatix.shared.player.BackPill
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** A button showing [icon], read out as [label]. */
@Composable
fun GlyphButton(icon: OcIcon, label: String, onClick: () -> Unit) {
    IconButton(onClick) { Icon(ocIcon(icon), label) }
}

/** The chip that goes back to where [pill] was left. */
@Composable
fun BackPillChip(pill: BackPill, onClick: () -> Unit) {
    AssistChip(onClick, label = { Text(ocString(OcStr.episode_jump_back) + " " + clockText(pill.backToMs)) })
}
