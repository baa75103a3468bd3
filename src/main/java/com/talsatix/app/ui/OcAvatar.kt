/*
 * Shows a circular account picture loaded through rememberArtwork. The initial is drawn on the
 * primary colour while the image is missing, still loading or failed. The primary background stays
 * under the image too.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/** A round account picture: the [image], else the [initial] on the accent colour. */
@Composable
fun OcAvatar(image: String?, initial: String, size: Dp) {
    val bitmap = rememberArtwork(image)
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // The initial also serves as the image's content description. youInitial returns an empty
        // string when both names are blank.
        if (bitmap != null) Image(bitmap, initial, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(initial, color = MaterialTheme.colorScheme.onPrimary)
    }
}
