/*
 * Loads artwork through the composition's image loader and draws it as square tiles.
 * rememberArtwork turns a url into bitmap state and restarts the load whenever the url or the
 * loader changes. OcArtworkTile calls it twice, once for the main url and once for the fallback
 * url. It shows the main image as soon as that arrives, the fallback until then, and the label's
 * first letter while neither exists. Optional overlays dim listened items and add a notification
 * dot.
 */
package com.talsatix.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil3.PlatformContext
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.talsatix.app.theme.OcDimens
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.ocIcon

/** The image at [url] through [LocalArtworkLoader]; null while loading, on failure or without a url. */
@Composable
fun rememberArtwork(url: String?): ImageBitmap? {
    val loader = LocalArtworkLoader.current
    // produceState starts at null and reruns its block, cancelling any load in progress, each time
    // url or loader changes.
    val image by produceState<ImageBitmap?>(null, url, loader) {
        // The state outlives a change of url: without one, the last image goes.
        if (url == null || loader == null) {
            value = null
            return@produceState
        }
        // execute suspends inside the producer coroutine until the request finishes.
        val result = loader.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(url).build())
        // Any result other than success yields null, so a failed load looks the same as one still
        // loading.
        value = (result as? SuccessResult)?.image?.toBitmap()?.asComposeImageBitmap()
    }
    return image
}

/**
 * A square artwork tile named [label]: the image at [imageUrl], else the one at [fallbackUrl], or
 * the label's first letter while there is none. [listened] dims it under a check, [notifyHas] adds
 * a dot at the top end.
 */
@Composable
fun OcArtworkTile(
    imageUrl: String?,
    label: String,
    modifier: Modifier = Modifier,
    rounded: Boolean = false,
    listened: Boolean = false,
    notifyHas: Boolean = false,
    fallbackUrl: String? = null,
) {
    // A fallback equal to the main url is passed as null, so the same image is not fetched twice.
    // For example, "a.png" for both urls gives only one load.
    val fallback = rememberArtwork(fallbackUrl?.takeIf { it != imageUrl })
    // The main image wins once it loads. Until then, or if it fails, the fallback is shown.
    val image = rememberArtwork(imageUrl) ?: fallback
    val shape = if (rounded) CircleShape else RoundedCornerShape(OcDimens.cardCorner)
    Box(
        modifier.size(OcDimens.rowArtwork).aspectRatio(1f).semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.matchParentSize().clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            if (image != null) {
                Image(image, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else {
                // An empty label gives empty text, which leaves a plain tile.
                Text(label.take(1).uppercase(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (listened) {
                // The dim layer and the check are drawn after the image inside the clipped box, so
                // they cover it and follow its shape.
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.45f)))
                Icon(ocIcon(OcIcon.check_filled), null, Modifier.size(OcDimens.icon), tint = Color.White)
            }
        }
        // The dot sits in the outer, unclipped box, so a round tile does not cut it off.
        if (notifyHas) {
            Box(
                Modifier.align(Alignment.TopEnd).padding(2.dp).size(10.dp)
                    .clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            )
        }
    }
}
