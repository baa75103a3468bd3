package com.talsatix.app.share

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talsatix.app.theme.OcDimens
import com.talsatix.app.theme.ocTestId
import com.talsatix.app.ui.OcBottomSheet
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

const val SHARE_COPY_ID = "share.copy"

/** Shares [url] under [title]: shows the link and copies it through [onCopy], then closes. */
@Composable
fun ShareSheet(title: String, url: String, onCopy: (String) -> Unit, onDismiss: () -> Unit) {
    OcBottomSheet(onDismiss = onDismiss, title = title) {
        Text(url, Modifier.padding(horizontal = OcDimens.screenPadding), style = MaterialTheme.typography.bodyMedium)
        TextButton({ onCopy(url); onDismiss() }, Modifier.padding(horizontal = OcDimens.gap).ocTestId(SHARE_COPY_ID)) {
            Text(ocString(OcStr.desktop_keys_copy_link))
        }
    }
}
