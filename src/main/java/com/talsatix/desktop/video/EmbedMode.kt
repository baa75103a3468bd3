package com.talsatix.desktop.video

/** How the video helper presents: not yet known, embedded in the app window, or in its own window. */
enum class EmbedMode { NONE, EMBED, WINDOW }
