package com.talsatix.desktop.shell

import com.talsatix.desktop.session.sessionText
import com.talsatix.ui.strings.OcStr

/** Maps a session message key to its display string. */
object SessionTextFunction :
    (String) -> OcStr? {
    /**
     * An object, so every caller shares one instance; each key goes to sessionText.
     */
    override fun invoke(key: String): OcStr? = sessionText(key)
}
