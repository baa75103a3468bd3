package com.talsatix.desktop

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import org.jetbrains.skia.CubicResampler
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Bitmap painter that keeps downscaled artwork crisp.
 *
 * The source is pre-scaled with Skia sampling ([Companion.scale]) to the EXACT drawn pixel size:
 * successive halving for fine averaging, then Catmull-Rom (B=0, C=0.5) for a sharp final result.
 * The scaled bitmap is then drawn without further filtering.
 */
class CrispBitmapPainter(private val source: ImageBitmap) : Painter() {

    override val intrinsicSize: Size = Size(source.width.toFloat(), source.height.toFloat())

    // Scaled to the last-drawn pixel size; rebuilt on resize, reused every frame otherwise.
    private var cache: ImageBitmap? = null
    private var alpha = 1f

    /**
     * Returning true tells Compose this painter applies alpha itself in drawImage, so no separate
     * alpha layer is needed.
     */
    override fun applyAlpha(alpha: Float): Boolean {
        this.alpha = alpha
        return true
    }

    override fun DrawScope.onDraw() {
        // Truncating can give 0 for sub-pixel areas, so clamping to 1 keeps the resample target at
        // least 1x1.
        val w = size.width.toInt().coerceAtLeast(1)
        val h = size.height.toInt().coerceAtLeast(1)
        // The cache is reused only on an exact size match. Any other size rescales from the
        // original source, so repeated resizes don't compound quality loss.
        val scaled = cache?.takeIf { it.width == w && it.height == h }
            ?: scale(source, w, h).also { cache = it }
        // The scaled bitmap is exactly w x h, so pixels map 1:1. FilterQuality.None avoids
        // softening them again.
        drawImage(
            scaled,
            srcOffset = IntOffset.Zero,
            srcSize = IntSize(w, h),
            alpha = alpha,
            filterQuality = FilterQuality.None,
        )
    }

    companion object {
        /** Scales [source] to exactly [w] x [h] pixels. */
        fun scale(source: ImageBitmap, w: Int, h: Int): ImageBitmap {
            // The source itself is returned here, so the cache may hold the caller's bitmap.
            if (source.width == w && source.height == h) return source // Already sized; no work.
            var image = source.asSkiaBitmap().let { Image.makeFromBitmap(it) }
            // Resample by successive factors of two while we can.
            while (image.width / 2 >= w && image.height / 2 >= h) {
                image = image.resample(
                    width = image.width / 2,
                    height = image.height / 2,
                    sampling = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE),
                )
            }
            // Then scale to the desired size with a high-quality filter.
            return image.resample(w, h, CubicResampler(0.0f, 0.5f))
                .toComposeImageBitmap()
        }

        private fun Image.resample(width: Int, height: Int, sampling: SamplingMode): Image {
            val surface = Surface.makeRasterN32Premul(width, height)
            val from = Rect.makeWH(this.width.toFloat(), this.height.toFloat())
            val to = Rect.makeWH(width.toFloat(), height.toFloat())
            surface.canvas.drawImageRect(this, from, to, sampling, null, true)
            return surface.makeImageSnapshot()
        }
    }
}
