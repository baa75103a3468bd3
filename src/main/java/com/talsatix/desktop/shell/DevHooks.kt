/*
 * Two composable dev helpers for the desktop shell. DevPlayFirst waits for the home catalog to be
 * ready with blocks, picks a playable card from a hot or trending shelf and starts it through the
 * catalog. DevCapture records its content into a graphics layer on every draw and, after a delay,
 * saves that layer as a PNG. Each runs its work once through LaunchedEffect(Unit) and logs the
 * outcome with OcLog.
 */
package com.talsatix.desktop.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer

import com.talsatix.app.home.HomeStatus
import com.talsatix.desktop.home.DesktopHome
import com.talsatix.desktop.platform.OcLog
import com.talsatix.shared.catalog.HomeBlock
import com.talsatix.shared.catalog.ShelfId
import com.talsatix.shared.player.PlaybackPort

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/** Dev hook: once the home catalog is ready and has blocks, resolves the first
 *  playable card of the hot/trending shelf through catalog.play and hands the
 *  resulting items to [playback]. */
@Composable
fun DevPlayFirst(enabled: Boolean, home: DesktopHome, playback: PlaybackPort) {
    if (!enabled) return
    LaunchedEffect(Unit) {
        // The first call suspends until a READY state with at least one block appears, then stops
        // collecting.
        snapshotFlow { home.catalog.state }
            .first { it.status == HomeStatus.READY && it.blocks.isNotEmpty() }
        // The first Shelf with a HOT or TRENDING id wins, in block order. For example, a HOT shelf
        // whose cards all have a null play gives null, even if a later TRENDING shelf has a
        // playable card.
        val card = home.catalog.state.blocks
            .filterIsInstance<HomeBlock.Shelf>()
            .firstOrNull { it.id == ShelfId.HOT || it.id == ShelfId.TRENDING }
            ?.cards?.firstNotNullOfOrNull { it.play }
        if (card == null) {
            OcLog.line("OcDesktop", "dev play first: no playable card")
        } else {
            OcLog.line("OcDesktop", "dev play first: card played")
            home.catalog.play(card, "DEV") { items, start -> playback.play(items, start) }
        }
    }
}

/** Dev capture: records the composed UI into an offscreen layer and, after
 *  [afterMs], writes it to [file] as PNG. Plain passthrough when [file] is null. */
@Composable
fun DevCapture(file: File?, afterMs: Long, content: @Composable () -> Unit) {
    if (file == null) {
        content()
        return
    }
    val layer = rememberGraphicsLayer()
    Box(
        Modifier
            .fillMaxSize()
            .drawWithContent {
                // Each draw pass re-records the content before drawing the layer, so the layer
                // holds the latest frame.
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            },
    ) { content() }
    LaunchedEffect(Unit) {
        delay(afterMs)
        val bitmap = layer.toImageBitmap()
        // runCatching turns any exception from mkdirs, encoding or writing into ok=false.
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                file.parentFile?.mkdirs()
                val data = Image.makeFromBitmap(bitmap.asSkiaBitmap())
                    .encodeToData(EncodedImageFormat.PNG)
                // A null encoding result writes an empty file and still counts as success.
                file.writeBytes(data?.bytes ?: ByteArray(0))
            }.isSuccess
        }
        OcLog.line("OcDesktop", "capture written=$ok w=${bitmap.width} h=${bitmap.height}")
    }
}
