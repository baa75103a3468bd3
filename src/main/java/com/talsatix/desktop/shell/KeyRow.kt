package com.talsatix.desktop.shell

import com.talsatix.ui.strings.OcStr

/** One shortcut row: the key caps and what they do. */
internal data class KeyRow(val keys: List<Cap>, val label: OcStr)
