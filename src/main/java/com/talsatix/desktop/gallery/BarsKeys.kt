/*
 * Holds the fixed titles that the bars gallery passes to its two top bars.
 */
package com.talsatix.desktop.gallery

import com.talsatix.ui.strings.OcStr

object BarsKeys {
    val detailTitle: OcStr = OcStr.tab_library
    /**
     * The gallery passes this title as plain text, while detailTitle goes through ocString.
     */
    const val BRAND = "TalsaTix"
}
