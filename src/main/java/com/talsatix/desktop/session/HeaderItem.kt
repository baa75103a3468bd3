/*
 * One header menu entry, with a label, a tag, an optional checked flag that defaults to null, and
 * a click action.
 */
package com.talsatix.desktop.session

import com.talsatix.ui.strings.OcStr

data class HeaderItem(val label: OcStr, val tag: String, val checked: Boolean? = null, val onClick: () -> Unit)
