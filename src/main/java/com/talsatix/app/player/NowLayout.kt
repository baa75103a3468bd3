package com.talsatix.app.player

/** How Now Playing is laid out: over the compact window, in the frame's pane, or over the wide main region. */
enum class NowLayout { FULL, PANE, WIDE }

/** How Now Playing was closed. */
enum class CloseVia { BUTTON }
