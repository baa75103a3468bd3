package com.talsatix.desktop.tray

import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import kotlin.math.max

/** Whether the StatusNotifierItem icon uses the dark mark. */
const val SNI_ICON_DARK = false

/** Square pixmap sizes offered to the StatusNotifierItem host. */
val SNI_SIZES: List<Int> = listOf(22, 32, 48, 64, 96)

/** Sizes of the bundled colour tray icons under /tray/color/. */
val COLOR_TRAY_SIZES: List<Int> = listOf(16, 24, 32, 48, 64)

/**
 * Crops the transparent margins (alpha <= 8) and centres the remaining ink on a
 * square canvas. A fully transparent image is returned unchanged.
 */
fun cropToInk(img: BufferedImage): BufferedImage {
    var minX = img.width
    var minY = img.height
    var maxX = -1
    var maxY = -1
    for (y in 0 until img.height) for (x in 0 until img.width) {
        // Alpha is the top byte; pixels with alpha 8 or less count as margin, so faint edge noise
        // does not widen the crop.
        if ((img.getRGB(x, y) ushr 24) > 8) {
            if (x < minX) minX = x
            if (y < minY) minY = y
            if (x > maxX) maxX = x
            if (y > maxY) maxY = y
        }
    }
    // No pixel passed the threshold, so there is no ink box to crop to.
    if (maxX < 0) return img
    val w = maxX - minX + 1
    val h = maxY - minY + 1
    val side = max(w, h)
    val out = BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    // Shifts the ink box to the canvas centre. Example: minX=10, w=20, h=30 gives side 30 and x
    // offset (30-20)/2-10 = -5, so the ink's left edge lands at 5.
    try { g.drawImage(img, (side - w) / 2 - minX, (side - h) / 2 - minY, null) } finally { g.dispose() }
    return out
}

/** The source mark loaded from resources, cropped to its ink. */
private val SOURCE: BufferedImage by lazy {
    // Loaded on first use; a missing resource throws IllegalStateException then.
    val raw = checkNotNull({}.javaClass.getResourceAsStream("/tray/oc_ic_stat.png")) { "tray mark resource missing" }
        .use { ImageIO.read(it) }
    cropToInk(raw)
}

/** The mark drawn onto a [sizePx] square canvas (bicubic), solid black if [dark], else solid white. */
fun mark(sizePx: Int, dark: Boolean): BufferedImage {
    require(sizePx > 0)
    val out = BufferedImage(sizePx, sizePx, BufferedImage.TYPE_INT_ARGB)
    val g = out.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        // SOURCE is square after cropping, so stretching it to the square keeps its aspect.
        g.drawImage(SOURCE, 0, 0, sizePx, sizePx, null)
    } finally {
        g.dispose()
    }

    // Replace every pixel's colour with black or white, keeping its alpha.
    val rgb = if (dark) 0x000000 else 0xFFFFFF
    for (y in 0 until sizePx) for (x in 0 until sizePx) {
        val p = out.getRGB(x, y)
        // -0x1000000 is the 0xFF000000 alpha mask.
        out.setRGB(x, y, (p and -0x1000000) or rgb)
    }
    return out
}

/** Every SNI size pre-rendered: (width, height, ARGB-bytes for the host). */
fun sniPixmaps(dark: Boolean): List<Triple<Int, Int, ByteArray>> =
    SNI_SIZES.map { n ->
        val img = mark(n, dark)
        // Four bytes per pixel, e.g. 96 gives 36864 bytes.
        val bytes = ByteArray(n * n * 4)
        var i = 0
        for (y in 0 until n) for (x in 0 until n) {
            val p = img.getRGB(x, y)
            // Bytes go alpha, red, green, blue, most significant first: 0x80FFFFFF becomes 80 FF
            // FF FF.
            bytes[i++] = (p ushr 24).toByte()
            bytes[i++] = (p ushr 16).toByte()
            bytes[i++] = (p ushr 8).toByte()
            bytes[i++] = p.toByte()
        }
        Triple(n, n, bytes)
    }

/** Multi-resolution colour tray icon from the bundled PNGs. Null if any size is missing or unreadable. */
fun colorTrayIcon(): Image? {
    val sizes = COLOR_TRAY_SIZES
    val variants = sizes.map { n ->
        {}.javaClass.getResourceAsStream("/tray/color/$n.png")?.use { ImageIO.read(it) } ?: return null
    }
    return BaseMultiResolutionImage(*variants.toTypedArray())
}
