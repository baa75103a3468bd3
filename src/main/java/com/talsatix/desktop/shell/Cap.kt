package com.talsatix.desktop.shell

import com.talsatix.ui.strings.OcStr

/** A capability chip: a word and, where one exists, a glyph. */
internal data class Cap(
    val word: OcStr? = null,
    val glyph: String? = null,
)
