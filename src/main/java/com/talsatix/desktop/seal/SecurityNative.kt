package com.talsatix.desktop.seal

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * The three Security.framework functions the Mac backend uses.
 *
 * Method names match the C symbols so JNA binds them by name.
 */
interface SecurityNative : Library {
    /**
     * Each function returns an OSStatus code, and a matched item, if any, is written into result.
     */
    fun SecItemCopyMatching(query: Pointer, result: PointerByReference): Int

    fun SecItemAdd(attributes: Pointer, result: Pointer?): Int

    fun SecItemDelete(query: Pointer): Int
}
