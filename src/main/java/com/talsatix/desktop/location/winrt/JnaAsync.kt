/*
 * Adapts a raw WinRT async-operation pointer to WinAsync by calling vtable slots through vcall.
 * The constructor queries IAsyncInfo once. Status, error code, cancel and close go through that
 * pointer, while results come from the operation itself. Each instance owns two COM references, op
 * and info, and close releases both, so callers must close it when done, including after reading a
 * result.
 */
package com.talsatix.desktop.location.winrt

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.DoubleByReference
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Wraps a WinRT async operation together with its IAsyncInfo interface. Takes ownership of
 * [op] and releases it on [close] or when the IAsyncInfo lookup fails.
 */
internal class JnaAsync(private val op: Pointer) : WinAsync {
    private val info: Pointer

    init {
        val out = PointerByReference()
        // Slot 0 is QueryInterface. On failure op is released here because ownership has already
        // passed in and no close will follow.
        val hr = vcall(op, 0, Guid.GUID.fromString(IID_ASYNC_INFO), out)
        if (hr < 0) {
            release(op)
            throw WinRtException(hr, "QueryInterface IAsyncInfo")
        }
        info = out.value
    }

    override fun status(): Int = IntByReference().also {
        check(vcall(info, SLOT_INFO_STATUS, it), "IAsyncInfo.Status")
    }.value

    override fun errorCode(): Int {
        val hr = IntByReference()
        // Returns -1 instead of throwing when the ErrorCode getter itself fails.
        return if (vcall(info, SLOT_INFO_ERROR_CODE, hr) < 0) -1 else hr.value
    }

    override fun cancel() {
        // The HRESULT of Cancel is ignored.
        vcall(info, SLOT_INFO_CANCEL)
    }

    /**
     * accessResult and positionResult call the same GetResults slot. The out value is read as an
     * int here and as an object pointer below, so the right one depends on the operation type.
     */
    override fun accessResult(): Int = IntByReference().also {
        check(vcall(op, SLOT_ASYNC_GET_RESULTS, it), "GetResults")
    }.value

    override fun positionResult(): RawFix {
        val geoposition = PointerByReference()
        check(vcall(op, SLOT_ASYNC_GET_RESULTS, geoposition), "GetResults")
        val position = geoposition.value
        // The nested finally blocks release the coordinate and then the geoposition even when a
        // getter throws.
        try {
            val coordinate = PointerByReference()
            check(vcall(position!!, SLOT_GEOPOSITION_COORDINATE, coordinate), "get_Coordinate")
            val coord = coordinate.value
            try {
                val lat = DoubleByReference()
                val lng = DoubleByReference()
                val ticks = LongByReference()
                check(vcall(coord!!, SLOT_COORD_LATITUDE, lat), "get_Latitude")
                check(vcall(coord, SLOT_COORD_LONGITUDE, lng), "get_Longitude")
                // The timestamp is passed on as the raw 64-bit value without conversion.
                check(vcall(coord, SLOT_COORD_TIMESTAMP, ticks), "get_Timestamp")
                return RawFix(lat.value, lng.value, ticks.value)
            } finally {
                release(coord)
            }
        } finally {
            release(position)
        }
    }

    override fun close() {
        // A failing Close is swallowed so both Release calls still run, with info released before
        // op.
        runCatching { vcall(info, SLOT_INFO_CLOSE) }
        release(info)
        release(op)
    }
}
