package com.talsatix.desktop.tray

/** A command a Tray menu entry triggers. */
internal enum class TrayCommand { PLAY_PAUSE, PREVIOUS, NEXT, TOGGLE_WINDOW, QUIT, RECORDINGS }
