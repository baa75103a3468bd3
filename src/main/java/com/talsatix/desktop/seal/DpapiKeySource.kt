package com.talsatix.desktop.seal

import com.talsatix.desktop.platform.OcLog
import com.talsatix.desktop.platform.OcThreads
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Key source backed by Windows DPAPI (`CryptProtectData`/`CryptUnprotectData`): the key is
 * protected with [entropy] and the resulting blob is kept in a file at [blob].
 *
 * - `load` returns `Missing` when there is no file, when the key can no longer be recovered,
 *   or when the unwrapped key has the wrong size.
 * - `load` returns `Unavailable` with `reason = NO_SERVICE` (or `NO_LIBRARY`) when DPAPI or the file fails.
 * - `store` writes to a temporary file and moves it in place with `ATOMIC_MOVE, REPLACE_EXISTING`.
 * - `drop` is idempotent (no file is fine).
 *
 * Key bytes never appear in the log; only the error class or code is logged.
 * All operations do blocking file I/O and must not run on the main thread.
 */
class DpapiKeySource(
  private val api: DpapiApi,
  private val blob: Path,
  private val entropy: ByteArray = ENTROPY.toByteArray(Charsets.US_ASCII),
) : KeySource {

  override val kind: String get() = "dpapi"

  // Written on worker threads, may be read from any thread.
  @Volatile
  override var reason: KeyringReason = KeyringReason.AVAILABLE
    private set

  /**
   * Every path sets reason before returning, so a caller reading it right after load sees the
   * cause of this outcome.
   */
  override fun load(): KeyLoad {
    OcThreads.assertNotMain()
    val wrapped = try {
      Files.readAllBytes(blob)
    } catch (_: NoSuchFileException) {
      // No file yet: nothing stored, not "keyring down".
      reason = KeyringReason.AVAILABLE
      return KeyLoad.Missing
    } catch (_: IOException) {
      reason = KeyringReason.NO_SERVICE
      OcLog.line("OcSeal", "error blob unreadable")
      return KeyLoad.Unavailable
    }
    return try {
      val key = api.unprotect(wrapped, entropy)
      reason = KeyringReason.AVAILABLE
      // Only a key of exactly KEY_BYTES is usable; anything else is treated as no key, not as "keyring unavailable".
      if (key.size == KEY_BYTES) KeyLoad.Found(key) else {
        // The wrong-size key is zeroed before it is discarded, so its bytes do not stay in the
        // array.
        key.fill(0)
        KeyLoad.Missing
      }
    } catch (e: DpapiError) {
      // KEY_GONE codes give Missing with AVAILABLE. Any other Win32 code gives Unavailable.
      if (e.code in DpapiCodes.KEY_GONE) {
        // The key can no longer be recovered: a lost key, not an unavailable platform.
        reason = KeyringReason.AVAILABLE
        KeyLoad.Missing
      } else {
        reason = KeyringReason.NO_SERVICE
        OcLog.line("OcSeal", "error code=${e.code}")
        KeyLoad.Unavailable
      }
    } catch (e: Exception) {
      reason = unexpected(e)
      KeyLoad.Unavailable
    } catch (e: LinkageError) {
      reason = unexpected(e)
      KeyLoad.Unavailable
    }
  }

  override fun store(key: ByteArray) {
    OcThreads.assertNotMain()
    val wrapped = try {
      api.protect(key, entropy)
    } catch (e: DpapiError) {
      reason = KeyringReason.NO_SERVICE
      OcLog.line("OcSeal", "error code=${e.code}")
      throw IOException("dpapi refused the key")
    } catch (e: Exception) {
      reason = unexpected(e)
      throw IOException("dpapi unavailable")
    } catch (e: LinkageError) {
      reason = unexpected(e)
      throw IOException("dpapi unavailable")
    }
    // Atomic rename within the same directory: a reader will see either the old complete
    // blob or the new complete blob, not a partial one.
    val dir = blob.toAbsolutePath().parent
    Files.createDirectories(dir)
    // The temp file is created in the target directory so the move stays on one file system and
    // ATOMIC_MOVE can succeed.
    val tmp = Files.createTempFile(dir, "seal-key", ".tmp")
    try {
      Files.write(tmp, wrapped)
      Files.move(tmp, blob, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    } finally {
      // After a successful move the temp file is gone and this does nothing. After a failed write
      // or move it removes the leftover.
      Files.deleteIfExists(tmp)
    }
    // A file error above propagates as IOException and leaves reason unchanged.
    reason = KeyringReason.AVAILABLE
  }

  override fun drop() {
    OcThreads.assertNotMain()
    Files.deleteIfExists(blob)
    reason = KeyringReason.AVAILABLE
  }

  /**
   * LinkageError and IllegalStateException (e.g. the jna.tmpdir check in JnaDpapi) mean
   * NO_LIBRARY. Anything else means NO_SERVICE.
   */
  private fun unexpected(e: Throwable): KeyringReason {
    val r = when (e) {
      is LinkageError, is IllegalStateException -> KeyringReason.NO_LIBRARY
      else -> KeyringReason.NO_SERVICE
    }
    // Only the exception's class name is logged, never its message.
    OcLog.line("OcSeal", "error call=${e::class.java.simpleName} reason=$r")
    return r
  }

  override fun toString(): String = "DpapiKeySource"

  companion object {
    /**
     * Application-specific DPAPI entropy. It keeps this blob from being unwrapped as if it
     * belonged to another application using DPAPI for the same user; it is not a secret.
     */
    const val ENTROPY = "com.talsatix.desktop.seal.v1"

    /** Key blob file name. */
    const val BLOB_NAME = "seal-key.dpapi"

    /**
     * 32 bytes = 256 bits. A blob that unwraps to any other length is reported as Missing.
     */
    const val KEY_BYTES = 32
  }
}
