/*
 * Declares the combase.dll entry points used to initialize WinRT, create and delete HSTRINGs and
 * activate classes. Each returns an HRESULT as Int, and the helpers treat a negative value as
 * failure.
 */
package com.talsatix.desktop.location.winrt

import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Guid
import com.sun.jna.ptr.PointerByReference
import com.sun.jna.win32.StdCallLibrary

/**
 * JNA binding for the WinRT initialization, HSTRING and activation functions in combase.dll.
 */
internal interface Combase : StdCallLibrary {
    fun RoInitialize(initType: Int): Int
    fun WindowsCreateString(source: WString, length: Int, out: PointerByReference): Int
    fun WindowsDeleteString(hstring: Pointer?): Int
    fun RoActivateInstance(activatableClassId: Pointer, out: PointerByReference): Int
    fun RoGetActivationFactory(activatableClassId: Pointer, iid: Guid.GUID, out: PointerByReference): Int
}
