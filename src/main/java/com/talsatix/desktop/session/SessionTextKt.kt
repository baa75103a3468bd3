@file:JvmName("SessionTextKt")

package com.talsatix.desktop.session

import com.talsatix.ui.auth.sessionStr
import com.talsatix.ui.strings.OcStr

/**
 * Looks up a session string by key through sessionStr, always passing true, and yields null when
 * none is found.
 */
fun sessionText(key: String): OcStr? = sessionStr(key, true)
