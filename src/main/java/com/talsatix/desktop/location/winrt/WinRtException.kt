/*
 * Carries a WinRT HRESULT, shown as unsigned hex in its message.
 */
package com.talsatix.desktop.location.winrt

class WinRtException(val hresult: Int, what: String) :
    RuntimeException("$what hr=${hresult.toUInt().toString(16)}")
