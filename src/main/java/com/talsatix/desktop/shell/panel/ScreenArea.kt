package com.talsatix.desktop.shell.panel

import java.awt.Rectangle

/** One physical screen: full [bounds] and the work area minus OS insets ([work]). */
data class ScreenArea(val bounds: Rectangle, val work: Rectangle)
