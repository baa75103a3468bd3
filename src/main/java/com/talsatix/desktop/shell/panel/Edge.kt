package com.talsatix.desktop.shell.panel

/** Which screen edge the panel is docked to — from the anchor when one is given, else the reserved strip */
enum class Edge { TOP, BOTTOM, LEFT, RIGHT }
