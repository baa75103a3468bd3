/*
 * Serves icon painters from classpath resources. Each OcIcon is looked up by name as an XML
 * vector, and the wordmark is a PNG decoded into a CrispBitmapPainter; a missing resource raises
 * via error.
 */
package com.talsatix.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadXmlImageVector
import com.talsatix.ui.icons.OcIcon
import com.talsatix.ui.icons.OcIconPainters
import org.xml.sax.InputSource

/**
 * OC 階層のアイコンをデスクトップ向けに供給する:
 *  - ベクター ([OcIcon]): `resources/drawable/oc_ic_<name>.xml` を [loadXmlImageVector] でパースして使う。
 *  - ブランドロゴマーク: `oc_wordmark.png` を読み込んで使う。
 */
internal object DesktopOcIcons : OcIconPainters {

    @Composable
    override fun painter(icon: OcIcon): Painter {
        val density = LocalDensity.current
        // Keyed on icon and density so the vector is parsed again when either changes, since
        // loadXmlImageVector takes the density as an argument.
        val vector = remember(icon, density) {
            val stream = DesktopOcIcons::class.java
                .getResourceAsStream("/drawable/oc_ic_${icon.name}.xml")
                ?: error("missing icon resource ${icon.name}")
            // use closes the stream after parsing, even if parsing throws.
            stream.use { loadXmlImageVector(InputSource(it), density) }
        }
        return rememberVectorPainter(vector)
    }

    @Composable
    override fun wordmark(): Painter {
        // No keys, so the PNG is decoded once and reused for as long as this call site stays in
        // composition.
        val painter = remember {
            val stream = DesktopOcIcons::class.java.getResourceAsStream("/drawable/oc_wordmark.png")
                ?: error("missing wordmark resource")
            val bitmap = stream.use { loadImageBitmap(it) }
            CrispBitmapPainter(bitmap)
        }
        return painter
    }
}
