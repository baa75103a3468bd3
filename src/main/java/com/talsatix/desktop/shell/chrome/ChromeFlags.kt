package com.talsatix.desktop.shell.chrome

/**
 * Resolved window treatment for a platform. [ownButtons] selects whether our own caption
 * buttons are drawn (true) or the platform's native ones are left in place (false).
 *
 * [leadingInsetDp] is the left inset a full-window header pads by (0 where unused).
 * [headerDp] is the header band height, 40dp unless the platform asks for another.
 */
data class ChromeFlags(
    val undecorated: Boolean,
    val transparent: Boolean,
    val ownButtons: Boolean,
    val leadingInsetDp: Int,
    val headerDp: Int = 40,
)
