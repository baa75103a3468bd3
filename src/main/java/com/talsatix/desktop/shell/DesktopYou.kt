/*
 * Bundles the desktop app, library controller and skip settings into one holder of read-only
 * references.
 */
package com.talsatix.desktop.shell

import com.talsatix.app.player.SkipSettings
import com.talsatix.app.store.LibraryController
import com.talsatix.desktop.session.DesktopApp

class DesktopYou(
    val app: DesktopApp,
    val library: LibraryController,
    val skip: SkipSettings,
)
