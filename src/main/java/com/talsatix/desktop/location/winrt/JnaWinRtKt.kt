/*
 * Provides low-level helpers for calling COM and WinRT objects through JNA. They include the
 * lazily loaded combase binding, class names, IIDs and vtable slot numbers. vcall invokes a slot,
 * check turns a negative HRESULT into WinRtException, release drops a reference, and withHString
 * scopes an HSTRING around a block.
 */
@file:JvmName("JnaWinRtKt")

package com.talsatix.desktop.location.winrt

import com.sun.jna.Function
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.ptr.PointerByReference

// combase.dll is loaded on first use.
internal val combase: Combase by lazy { Native.load("combase", Combase::class.java) }

internal const val GEOLOCATOR_CLASS = "Windows.Devices.Geolocation.Geolocator"
/**
 * Kept as strings and parsed with Guid.GUID.fromString at each use.
 */
internal const val IID_GEOLOCATOR_STATICS = "{9A8E7571-2DF5-4591-9F87-EB5FD894E9B7}"
internal const val IID_ASYNC_INFO = "{00000036-0000-0000-C000-000000000046}"

// Vtable slot indices of the COM/WinRT methods called below.
private const val SLOT_QUERY_INTERFACE = 0
private const val SLOT_RELEASE = 2
/**
 * Slot numbers are per interface, so the same value 6 selects different methods on the statics
 * factory, a geoposition and a coordinate.
 */
internal const val SLOT_STATICS_REQUEST_ACCESS = 6
internal const val SLOT_GEOLOCATOR_GET_POSITION = 13
internal const val SLOT_GEOPOSITION_COORDINATE = 6
internal const val SLOT_COORD_LATITUDE = 6
internal const val SLOT_COORD_LONGITUDE = 7
internal const val SLOT_COORD_TIMESTAMP = 13
internal const val SLOT_ASYNC_GET_RESULTS = 8
internal const val SLOT_INFO_STATUS = 7
internal const val SLOT_INFO_ERROR_CODE = 8
internal const val SLOT_INFO_CANCEL = 9
internal const val SLOT_INFO_CLOSE = 10

/**
 * Calls the method at vtable [slot] of the COM object [obj], passing [obj] as the `this` pointer,
 * and returns its HRESULT.
 */
internal fun vcall(obj: Pointer, slot: Int, vararg args: Any?): Int {
    // The first pointer-sized field of a COM object is its vtable. Entries are pointer-sized, so
    // slot 13 on a 64-bit JVM reads offset 13 × 8 = 104.
    val vtbl = obj.getPointer(0)
    val fn = Function.getFunction(vtbl.getPointer((slot * Native.POINTER_SIZE).toLong()))
    // The object itself is prepended as the implicit this argument, ahead of the caller's
    // arguments.
    return fn.invokeInt(arrayOf(obj, *args))
}

internal fun check(hr: Int, what: String) {
    // An HRESULT with the high bit set is negative as Int and so counts as failure, while zero and
    // positive codes pass.
    if (hr < 0) throw WinRtException(hr, what)
}

internal fun release(p: Pointer?) {
    // Null is skipped and any exception from Release is swallowed, so this can run inside finally
    // blocks without masking the original error.
    if (p != null) runCatching { vcall(p, SLOT_RELEASE) }
}

internal inline fun <T> withHString(s: String, block: (Pointer) -> T): T {
    val out = PointerByReference()
    // The length is the UTF-16 code-unit count from String.length.
    check(combase.WindowsCreateString(WString(s), s.length, out), "WindowsCreateString")
    val h = out.value
    try {
        return block(h!!)
    } finally {
        // The HSTRING is deleted even if the block throws, so the pointer handed to block must not
        // be kept after it returns.
        combase.WindowsDeleteString(h)
    }
}
