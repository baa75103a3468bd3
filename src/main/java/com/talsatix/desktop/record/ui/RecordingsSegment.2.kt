package com.talsatix.desktop.record.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

@Composable
private fun Empty(flow: RecordFlow) {
    // spacedBy with CenterVertically keeps one smallGap between children and centres the group in
    // the full height rather than spreading it out.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(OcDimens.screenPadding * 2)
                .ocTestId("record-segment"),
        verticalArrangement = Arrangement.spacedBy(OcDimens.smallGap, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            ocString(OcStr.desktop_record_empty_title),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            ocString(OcStr.desktop_record_empty_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // heightIn sets only a minimum, so the button can still grow for larger text.
        Button(
            onClick = { flow.openPicker() },
            modifier = Modifier.heightIn(min = OcDimens.minTouch),
        ) {
            Text(ocString(OcStr.desktop_record_selectAudioOrVideo))
        }
    }
}

@Composable
internal fun Heading(text: String) {
    // Chained paddings add up, so the top gets twice smallGap and the bottom only one. A heading
    // therefore sits closer to the content below it than to what is above.
    Text(
        text,
        modifier = Modifier.padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.smallGap).padding(top = OcDimens.smallGap),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall,
    )
}
