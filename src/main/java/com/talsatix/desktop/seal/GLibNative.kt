package com.talsatix.desktop.seal

import com.sun.jna.Library
import com.sun.jna.Pointer

/**
 * Minimal GLib binding: just enough to read a `GError*` (`{ GQuark domain; gint code; gchar *message; }`)
 * through a pointer and free it, without mapping the struct.
 */
interface GLibNative : Library {
  /**
   * Mapped as nullable, so a NULL name arrives as null.
   */
  fun g_quark_to_string(quark: Int): String?
  fun g_error_free(error: Pointer)
}
