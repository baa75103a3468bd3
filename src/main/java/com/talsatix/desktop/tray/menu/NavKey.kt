package com.talsatix.desktop.tray.menu

/** A key used for menu navigation. */
enum class NavKey { UP, DOWN, LEFT, RIGHT, HOME, END, ENTER, ESC }
