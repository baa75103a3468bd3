package com.talsatix.desktop.tray

/** What the window's close button does: HIDE minimises to the tray, QUIT exits. */
internal enum class CloseAction { HIDE, QUIT }
