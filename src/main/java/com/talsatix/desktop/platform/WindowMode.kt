/*
 * The two layouts; WindowPrefs stores the chosen one by name under layout.
 */
package com.talsatix.desktop.platform

enum class WindowMode { WINDOW, PANEL }
