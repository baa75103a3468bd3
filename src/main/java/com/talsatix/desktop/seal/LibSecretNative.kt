package com.talsatix.desktop.seal

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * libsecret's synchronous password calls, bound through JNA.
 */
interface LibSecretNative : Library {

    /** The password, or null; free it with [secret_password_free]. */
    fun secret_password_lookup_sync(
        schema: SecretSchema,
        cancellable: Pointer?,
        error: PointerByReference,
        vararg attributes: Any?,
    ): Pointer?

    /** gboolean. Attributes are (name, value) pairs ending with a null name. */
    fun secret_password_store_sync(
        schema: SecretSchema,
        collection: String,
        label: String,
        password: Pointer,
        cancellable: Pointer?,
        error: PointerByReference,
        vararg attributes: Any?,
    ): Int

    /**
     * gboolean: true when an item was removed.
     */
    fun secret_password_clear_sync(
        schema: SecretSchema,
        cancellable: Pointer?,
        error: PointerByReference,
        vararg attributes: Any?,
    ): Int

    /** Frees a password returned by [secret_password_lookup_sync]. */
    fun secret_password_free(password: Pointer?)
}
