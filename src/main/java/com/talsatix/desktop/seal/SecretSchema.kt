/*
 * Mirrors libsecret's SecretSchema struct so JNA can pass it to native calls. The field order
 * annotation fixes the memory layout, and the reserved fields stay at their defaults so the struct
 * is as large as the native one expects.
 */
package com.talsatix.desktop.seal

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** libsecret's `SecretSchema`, laid out for JNA. */
@Structure.FieldOrder(
    "name", "flags", "attributes", "reserved",
    "reserved1", "reserved2", "reserved3", "reserved4", "reserved5", "reserved6", "reserved7",
)
open class SecretSchema : Structure() {
    @JvmField var name: String? = null
    @JvmField var flags: Int = 0
    /**
     * The attribute table is embedded inline with exactly 32 slots. Unused slots keep a null name
     * and type 0.
     */
    @JvmField var attributes: Array<SecretSchemaAttribute> = Array(32) { SecretSchemaAttribute() }
    @JvmField var reserved: Int = 0
    @JvmField var reserved1: Pointer? = null
    @JvmField var reserved2: Pointer? = null
    @JvmField var reserved3: Pointer? = null
    @JvmField var reserved4: Pointer? = null
    @JvmField var reserved5: Pointer? = null
    @JvmField var reserved6: Pointer? = null
    @JvmField var reserved7: Pointer? = null
}

/** libsecret's `SecretSchemaAttribute`: a name and its type (0 = string). */
@Structure.FieldOrder("name", "type")
open class SecretSchemaAttribute : Structure() {
    @JvmField var name: String? = null
    @JvmField var type: Int = 0
}
