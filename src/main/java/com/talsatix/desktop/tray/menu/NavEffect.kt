package com.talsatix.desktop.tray.menu

import com.talsatix.desktop.tray.TrayCommand

/** Something to *do*, as opposed to [NavState]. */
sealed interface NavEffect {
    data class Press(val command: TrayCommand) : NavEffect

    /**
     * Carries the whole row, so its command and pick both stay available.
     */
    data class Run(val row: MenuRow.Action) : NavEffect

    data object Close : NavEffect
}
