package com.talsatix.desktop.shell.chrome.win

import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

/** The dwmapi entry point used to set the window corner preference. */
internal interface Dwm : StdCallLibrary {
    /**
     * Returns an HRESULT where zero means success; size is the byte length of value.
     */
    fun DwmSetWindowAttribute(hwnd: Pointer, attr: Int, value: IntByReference, size: Int): Int
}
