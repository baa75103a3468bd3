package com.talsatix.desktop.location.winrt

/**
 * Handle to a pending WinRT async operation: its state, error code and result.
 */
interface WinAsync : AutoCloseable {
    fun status(): Int
    fun errorCode(): Int
    fun cancel()

    /**
     * accessResult applies to a RequestAccessAsync operation and positionResult to a
     * GetGeopositionAsync one.
     */
    fun accessResult(): Int
    fun positionResult(): RawFix
}
