package com.talsatix.desktop.location.winrt

/** Abstraction over the WinRT geolocation calls. */
interface WinRtApi {
    fun initialize()

    /**
     * Both calls hand back a WinAsync handle rather than a finished result.
     */
    fun requestAccess(): WinAsync

    fun getPosition(): WinAsync

    fun canActivate(): Boolean
}
