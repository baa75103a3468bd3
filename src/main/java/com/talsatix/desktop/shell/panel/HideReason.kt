package com.talsatix.desktop.shell.panel

/** Why the panel was hidden; logged with every hide. */
enum class HideReason { FOCUS, ESC, TOGGLE, COMMAND }
