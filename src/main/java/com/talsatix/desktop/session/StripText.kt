package com.talsatix.desktop.session

import com.talsatix.ui.strings.OcStr

/** A string key for the strip, with an optional argument to fill into it. */
data class StripText(val key: OcStr, val arg: String? = null)
