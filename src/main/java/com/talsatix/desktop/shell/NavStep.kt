package com.talsatix.desktop.shell

/** Direction of a step through the navigation history. */
enum class NavStep { BACK, FORWARD }
