package com.talsatix.desktop.tray

/** A Tray resume row with the minutes left to play. */
data class ResumeRow(val key: String, val title: String, val minutesLeft: Int)
