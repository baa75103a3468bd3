package com.talsatix.desktop.shell

/** Chapter navigation, bookmark, link, shortcut sheet and volume — app-level actions handled
 *  alongside the media commands. */
enum class ShellAction { PREVIOUS_CHAPTER, NEXT_CHAPTER, BOOKMARK, COPY_LINK, SHOW_SHORTCUTS, VOLUME_UP, VOLUME_DOWN, MUTE }
