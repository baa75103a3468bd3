package com.talsatix.desktop.seal

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/**
 * libsecret binding through JNA.
 *
 * libsecret reports failures through a `GError*` out-parameter rather than exceptions; such an
 * error is returned as [SecretFailure] (domain name and code).
 *
 * * `secret_password_lookup_sync`: `NULL` without an error means not found; `NULL` with an error is a real error.
 * * `secret_password_store_sync`: `FALSE` without an error is reported as a failure with domain `"none"`.
 * * `secret_password_clear_sync`: only the error is inspected, so clearing a missing entry is not a failure.
 *
 * The libraries are loaded lazily on first use; `jna.tmpdir` must be set before that.
 */
class JnaLibSecret : SecretBinding {

  /**
   * If the check throws, lazy stays uninitialized and the next access tries again.
   */
  private val native: LibSecretNative by lazy {
    check(System.getProperty("jna.tmpdir") != null) { "jna.tmpdir not set" }
    Native.load(LIBSECRET, LibSecretNative::class.java)
  }

  /**
   * Only needed when failure() has a GError to read and free.
   */
  private val glib: GLibNative by lazy { Native.load(LIBGLIB, GLibNative::class.java) }

  /** Single static schema with one string attribute. */
  private val schema: SecretSchema by lazy {
    SecretSchema().apply {
      name = SCHEMA_NAME
      flags = 0
      attributes[0].name = ATTRIBUTE
      attributes[0].type = 0 // string attribute
      // write() copies the fields into native memory before the struct is passed to libsecret.
      write()
    }
  }

  override fun lookup(slot: String): SecretLookup {
    val error = PointerByReference()
    // NULL without an error is not found; NULL with an error is a real error.
    val found: Pointer? = native.secret_password_lookup_sync(schema, null, error, ATTRIBUTE, slot, null)
    // An error takes precedence over the returned pointer.
    failure(error)?.let { return SecretLookup.Failed(it) }
    if (found == null) return SecretLookup.NotFound
    return try {
      // The secret is returned as a NUL-terminated buffer; copy the bytes up to the terminator.
      val len = found.indexOf(0, 0).toInt()
      SecretLookup.Found(found.getByteArray(0, len))
    } finally {
      // Freed with libsecret's own function even when the copy throws.
      native.secret_password_free(found)
    }
  }

  override fun store(slot: String, label: String, secret: ByteArray): SecretFailure? {
    // One extra byte for the terminator: a 32-byte secret needs 33 bytes, and an empty secret
    // needs 1.
    val password = Memory(secret.size.toLong() + 1)
    return try {
      password.write(0, secret, 0, secret.size)
      password.setByte(secret.size.toLong(), 0) // C NUL terminator
      val error = PointerByReference()
      val ok = native.secret_password_store_sync(
        schema, COLLECTION_DEFAULT, label, password, null, error, ATTRIBUTE, slot, null,
      )
      failure(error)?.let { return it }
      // The gboolean result is an int, where 0 is FALSE.
      if (ok != 0) null else SecretFailure("none", 0)
    } finally {
      // Zeroes the native copy of the secret on every path, including errors.
      password.clear()
    }
  }

  override fun clear(slot: String): SecretFailure? {
    val error = PointerByReference()
    // The return value is ignored, so a missing entry counts as success.
    native.secret_password_clear_sync(schema, null, error, ATTRIBUTE, slot, null)
    return failure(error)
  }

  /**
   * `GError*` -> [SecretFailure], or `null` if there is no error; **always frees** the error.
   * Layout: `{ GQuark domain; gint code; gchar *message; }` - `domain` and `code` are read
   * directly, the message is not read.
   */
  private fun failure(error: PointerByReference): SecretFailure? {
    val e = error.value ?: return null
    return try {
      val domainName = glib.g_quark_to_string(e.getInt(0)) ?: "unknown"
      // GQuark is 4 bytes at offset 0, so code is the gint at offset 4.
      SecretFailure(domainName, e.getInt(4))
    } finally {
      glib.g_error_free(e) // freed only after domain and code have been read
    }
  }

  companion object {
    const val LIBSECRET = "libsecret-1.so.0"
    const val LIBGLIB = "libglib-2.0.so.0"
    const val SCHEMA_NAME = "com.talsatix.desktop.SealKey"
    const val ATTRIBUTE = "slot"
    const val COLLECTION_DEFAULT = "default"
  }
}
