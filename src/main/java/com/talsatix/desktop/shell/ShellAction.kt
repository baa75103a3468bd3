package com.talsatix.desktop.shell

/** Chapter navigation, bookmark, link, and shortcut sheet — app-level actions handled
 *  alongside the media commands. */
enum class ShellAction { PREVIOUS_CHAPTER, NEXT_CHAPTER, BOOKMARK, COPY_LINK, SHOW_SHORTCUTS }
