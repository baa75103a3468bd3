package com.talsatix.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The frame of the video picture: a bar with the [title], the full-screen toggle (where
 * [LocalVideoFullIsExpand] offers it) and close, over the slot that [content] fills. [full] or a
 * stage that is not [inline] takes all of [modifier]'s room; inline it is a 16:9 box.
 */
@Composable
fun VideoStage(
    inline: Boolean,
    full: Boolean,
    title: String?,
    onToggleFull: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (Modifier) -> Unit,
) {
    val size = if (full || !inline) Modifier.fillMaxSize() else Modifier.fillMaxWidth().aspectRatio(16f / 9f)
    Column(modifier.then(size).background(Color.Black)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title.orEmpty(), Modifier.weight(1f).padding(horizontal = 12.dp), color = Color.White)
            if (LocalVideoFullIsExpand.current) IconButton(onToggleFull) {
                Icon(
                    ocIcon(if (full) OcIcon.window_compact else OcIcon.window_wide),
                    ocString(if (full) OcStr.desktop_window_compact else OcStr.desktop_window_wide),
                    tint = Color.White,
                )
            }
            IconButton(onClose) {
                Icon(ocIcon(OcIcon.window_close), ocString(OcStr.desktop_window_close), tint = Color.White)
            }
        }
        content(Modifier.weight(1f).fillMaxWidth())
    }
}
