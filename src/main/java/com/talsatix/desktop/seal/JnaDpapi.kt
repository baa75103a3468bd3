package com.talsatix.desktop.seal

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.Win32Exception

/**
 * DPAPI through JNA's `Crypt32Util.cryptProtectData/cryptUnprotectData`; Win32 failures
 * are reported as [DpapiError] with the Win32 error code.
 *
 * Requires `jna.tmpdir` to be set before JNA is used.
 */
class JnaDpapi : DpapiApi {

  /**
   * Checked on every call. A failure throws IllegalStateException, which DpapiKeySource maps to
   * NO_LIBRARY.
   */
  private fun ready() {
    check(System.getProperty("jna.tmpdir") != null) { "jna.tmpdir not set" }
  }

  override fun protect(plain: ByteArray, entropy: ByteArray): ByteArray {
    ready()
    return try {
      // No description and no prompt struct. With UI_FORBIDDEN the call never waits for the user.
      Crypt32Util.cryptProtectData(plain, entropy, UI_FORBIDDEN, null, null)
    } catch (e: Win32Exception) {
      // Only the Win32 code crosses this boundary, so callers match on the code alone.
      throw DpapiError(e.errorCode)
    }
  }

  override fun unprotect(blob: ByteArray, entropy: ByteArray): ByteArray {
    ready()
    return try {
      Crypt32Util.cryptUnprotectData(blob, entropy, UI_FORBIDDEN, null)
    } catch (e: Win32Exception) {
      throw DpapiError(e.errorCode)
    }
  }

  private companion object {
    /**
     * `CRYPTPROTECT_UI_FORBIDDEN`: if the call would need to show UI, it fails with an
     * error instead of blocking the worker.
     */
    const val UI_FORBIDDEN = 1
  }
}
