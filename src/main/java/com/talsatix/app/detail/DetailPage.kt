package com.talsatix.app.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * The body of a page read by [DetailRead]: a loading line, or a failure line with Retry, until
 * there is a value; then [body] in a list tagged [tag], with a note when the page is empty.
 */
@Composable
fun <T> DetailPage(state: DetailState<T>, onRetry: () -> Unit, modifier: Modifier, tag: String, body: LazyListScope.(T) -> Unit) {
    val value = state.value
    if (value == null) {
        Column(
            modifier.fillMaxSize().padding(OcDimens.screenPadding).ocTestId(tag),
            verticalArrangement = Arrangement.spacedBy(OcDimens.gap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (state.status == DetailStatus.FAILED) {
                PageNote(ocString(OcStr.page_failed))
                Button(onRetry) { Text(ocString(OcStr.home_retry)) }
            } else {
                PageNote(ocString(if (state.status == DetailStatus.EMPTY) OcStr.page_empty else OcStr.home_loading))
            }
        }
        return
    }
    LazyColumn(modifier.fillMaxSize().ocTestId(tag)) {
        body(value)
        if (state.status == DetailStatus.EMPTY) item { PageNote(ocString(OcStr.page_empty)) }
    }
}

/** A quiet line of a page: loading, empty, a hint. */
@Composable
fun PageNote(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth().padding(horizontal = OcDimens.screenPadding, vertical = OcDimens.gap),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** [ms] as m:ss, or h:mm:ss from an hour on. */
fun clockText(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
