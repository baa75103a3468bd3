/*
 * Lets Coil display SVG images. The Factory peeks at a fetched source and accepts it when its MIME
 * type is SVG or its first bytes look like SVG. decode then reads the whole text, works out a size
 * and renders it with Skia's SVG DOM into an immutable bitmap. Each side is clamped to 1..4096 px.
 */
package com.talsatix.app.artwork

import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.Decoder
import coil3.decode.ImageSource
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.size.pxOrElse
import okio.ByteString.Companion.encodeUtf8
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Data
import org.jetbrains.skia.svg.SVGDOM
import kotlin.math.roundToInt

/**
 * Decodes SVG artwork, which arrives as XML text, into a bitmap drawn by Skia's SVG renderer at the
 * requested size (or the image's own size, 512 px when it gives none).
 */
class TextSvgDecoder(private val source: ImageSource, private val options: Options) : Decoder {

    override suspend fun decode(): DecodeResult {
        val bytes = source.source().use { it.readByteArray() }
        val dom = SVGDOM(Data.makeFromBytes(bytes))
        val box = dom.root?.viewBox
        // The viewBox size takes precedence over the root's width and height, and 512 is used only
        // when neither is present.
        val ownW = box?.width ?: dom.root?.width?.value ?: DEFAULT_PX.toFloat()
        val ownH = box?.height ?: dom.root?.height?.value ?: DEFAULT_PX.toFloat()
        // With no size requested and a 100x50 viewBox, w is 100 and h is round(100*50/100) = 50. A
        // requested width of 300 with no requested height gives h = 150, keeping the aspect ratio.
        val w = options.size.width.pxOrElse { ownW.roundToInt() }.coerceIn(1, MAX_PX)
        val h = options.size.height.pxOrElse { (w * ownH / ownW).roundToInt() }.coerceIn(1, MAX_PX)
        dom.setContainerSize(w.toFloat(), h.toFloat())
        val bitmap = Bitmap().apply { allocN32Pixels(w, h) }
        dom.render(Canvas(bitmap))
        bitmap.setImmutable()
        return DecodeResult(bitmap.asImage(), isSampled = true)
    }

    /** Takes a source whose MIME type is SVG, or whose text starts like SVG. */
    class Factory : Decoder.Factory {
        override fun create(result: SourceFetchResult, options: Options, imageLoader: ImageLoader): Decoder? {
            if (result.mimeType != SVG_MIME && !looksLikeSvg(result.source)) return null
            return TextSvgDecoder(result.source, options)
        }

        /**
         * peek reads ahead without consuming the source, so decode still reads from the start. At
         * most 1024 bytes are inspected, and a shorter source is read whole. A leading BOM and
         * whitespace are skipped. Text that opens with an XML declaration passes only if "<svg"
         * appears within those bytes.
         */
        private fun looksLikeSvg(source: ImageSource): Boolean {
            val peek = source.source().peek()
            val head = if (peek.request(HEAD_BYTES)) peek.readByteString(HEAD_BYTES) else peek.readByteString()
            val text = head.utf8().trimStart('\uFEFF', ' ', '\n', '\r', '\t')
            return text.startsWith(SVG_TAG) || (text.startsWith("<?xml") && head.indexOf(SVG_TAG.encodeUtf8()) >= 0)
        }
    }

    private companion object {
        const val SVG_MIME = "image/svg+xml"
        const val SVG_TAG = "<svg"
        const val HEAD_BYTES = 1024L
        const val DEFAULT_PX = 512
        const val MAX_PX = 4096
    }
}
