/*
 * Implements WinRtApi on the Geolocator runtime class through combase and raw vtable calls. Access
 * requests go through the class's activation factory, and position reads go through a freshly
 * activated Geolocator instance. Each returns a JnaAsync wrapping the new operation, while the
 * factory or instance is released before returning.
 */
package com.talsatix.desktop.location.winrt

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.PointerByReference

internal class JnaWinRt : WinRtApi {
    override fun initialize() {
        // The HRESULT of RoInitialize is not checked.
        combase.RoInitialize(1)
    }

    override fun canActivate(): Boolean {
        // An activation failure propagates as WinRtException instead of returning false.
        val g = activate()
        release(g)
        return true
    }

    override fun requestAccess(): WinAsync {
        val factory = withHString(GEOLOCATOR_CLASS) { h ->
            val out = PointerByReference()
            check(
                combase.RoGetActivationFactory(h, Guid.GUID.fromString(IID_GEOLOCATOR_STATICS), out),
                "RoGetActivationFactory",
            )
            out.value
        }
        // The factory is released whether or not RequestAccessAsync succeeds.
        try {
            val op = PointerByReference()
            check(vcall(factory!!, SLOT_STATICS_REQUEST_ACCESS, op), "RequestAccessAsync")
            return JnaAsync(op.value)
        } finally {
            release(factory)
        }
    }

    override fun getPosition(): WinAsync {
        // A new Geolocator is activated on every call and released once the operation pointer is
        // obtained.
        val g = activate()
        try {
            val op = PointerByReference()
            check(vcall(g, SLOT_GEOLOCATOR_GET_POSITION, op), "GetGeopositionAsync")
            return JnaAsync(op.value)
        } finally {
            release(g)
        }
    }

    private fun activate(): Pointer = withHString(GEOLOCATOR_CLASS) { h ->
        val out = PointerByReference()
        check(combase.RoActivateInstance(h, out), "RoActivateInstance")
        out.value
    }
}
