/*
 * Returns the current list of screen areas each time it is invoked.
 */
package com.talsatix.desktop

import com.talsatix.desktop.shell.panel.ScreenArea
import com.talsatix.desktop.shell.panel.screensNow

object ScreensNow : () -> List<ScreenArea> {
    override fun invoke(): List<ScreenArea> = screensNow()
}
