package com.talsatix.desktop.tray

/** What the window's close button does: HIDE minimises to the tray, QUIT exits. */
enum class CloseAction { HIDE, QUIT }
