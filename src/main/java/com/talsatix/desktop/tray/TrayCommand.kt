package com.talsatix.desktop.tray

/** A command a Tray menu entry triggers. */
enum class TrayCommand { PLAY_PAUSE, PREVIOUS, NEXT, TOGGLE_WINDOW, QUIT, RECORDINGS }
