package com.talsatix.desktop.seal

import com.talsatix.desktop.platform.OcThreads
import com.talsatix.shared.auth.Opened
import com.talsatix.shared.auth.Sealer
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The desktop [Sealer]: `AES/GCM/NoPadding` with a 256-bit key held by a [KeySource],
 * the entry name as AAD, and the envelope `[version u8 = 0x01][iv 12][ciphertext+tag]`.
 *
 *  - [open] NEVER creates a key; only [seal] creates one, and only when the source answered
 *    [KeyLoad.Missing]. A source that cannot answer ([KeyLoad.Unavailable]) NEVER creates a
 *    key: [seal] throws [TransientKeyException].
 *  - wrong key ⇒ AEADBadTagException ⇒ [Opened.KeyGone].
 *  - short envelope or unknown version byte ⇒ [Opened.KeyGone] without decrypting.
 *  - any other crypto or runtime error while opening ⇒ [Opened.Transient], so the entry
 *    can be retried.
 *  - the [cached] key comes only from a Found answer or from a key [seal] just created.
 *
 * Both [seal] and [open] must run off Main ([OcThreads.assertNotMain]).
 */
class AesGcmSealer(
    /** Source of the key: the OS keyring/keychain/DPAPI backend. */
    private val source: KeySource,
    /** Injectable for reproducible key/IV bytes under test. Production = SecureRandom. */
    private val random: SecureRandom = SecureRandom(),
) : Sealer {
    private val lock = Any()

    /** The key once loaded (Found) or created by [seal]. Guarded by [lock]. */
    private var cached: ByteArray? = null

    override fun seal(name: String, bytes: ByteArray): ByteArray {
        OcThreads.assertNotMain()
        // The key is resolved under the lock so two concurrent first seals cannot each mint and
        // store a different key. The second one finds cached already set.
        val key = synchronized(lock) { cached ?: createOrLoad() }
        // A fresh random IV for every seal, because GCM must never reuse a nonce under the same
        // key.
        val iv = ByteArray(IV_BYTES).also { random.nextBytes(it) }
        val cipher =
            Cipher.getInstance(TRANSFORM).apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
                // The entry name is authenticated but not stored. Opening the bytes under another
                // name fails the tag check and yields KeyGone.
                updateAAD(name.toByteArray(Charsets.UTF_8))
            }
        // Envelope size is 1 + 12 + plaintext + 16. For example, a 5-byte plaintext seals to 34
        // bytes.
        return byteArrayOf(SEALED_VERSION) + iv + cipher.doFinal(bytes)
    }

    override fun open(name: String, sealed: ByteArray): Opened {
        OcThreads.assertNotMain()
        // Here 1 + 12 + 16 = 29 bytes, the size of a sealed empty plaintext. Anything shorter
        // cannot be a valid envelope.
        if (sealed.size < MIN_VERSIONED_SIZE) return Opened.KeyGone
        if (sealed[VERSION_OFFSET] != SEALED_VERSION) return Opened.KeyGone
        // An UNAVAILABLE keyring on open is a TRANSIENT failure. Only a definitive wrong-key
        // tag error (AEADBadTagException, subclass of GeneralSecurityException) gates KeyGone.
        return try {
            val key =
                synchronized(lock) { cached ?: loadOnly() } ?: return Opened.KeyGone // no key created on open
            val cipher =
                Cipher.getInstance(TRANSFORM).apply {
                    // The IV sits in bytes 1..12, right after the version byte.
                    val iv = sealed.copyOfRange(1, 1 + IV_BYTES)
                    init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
                    updateAAD(name.toByteArray(Charsets.UTF_8))
                }
            // Ciphertext plus tag start at offset 13. doFinal checks the tag before it returns any
            // plaintext.
            val offset = 1 + IV_BYTES
            Opened.Data(cipher.doFinal(sealed, offset, sealed.size - offset))
        } catch (_: AEADBadTagException) {
            // This handler must stay ahead of the GeneralSecurityException one, which is its
            // superclass. Otherwise a wrong key would be reported as Transient.
            Opened.KeyGone
        } catch (_: GeneralSecurityException) {
            Opened.Transient // (NoSuchAlgorithm, InvalidKey, …) never colors the row as damage
        } catch (_: RuntimeException) {
            Opened.Transient // key-backend or decrypt-path error — row retries
        }
    }

    /**
     * Forgets the key: zeroes and clears the cached bytes, then drops it from the source so
     * already-sealed rows become unopenable.
     */
    fun dropKey() {
        OcThreads.assertNotMain()
        synchronized(lock) {
            cached?.fill(0) // zeroize the process-memory key bytes
            cached = null
            // This runs inside the lock, so a concurrent seal cannot re-cache the old key between
            // clearing cached and dropping it from the source.
            source.drop()
        }
    }

    /** Read-only path for [open]: a Found key is cached/returned; Missing creates nothing and
     *  returns null; Unavailable throws [TransientKeyException]. */
    private fun loadOnly(): ByteArray? =
        when (val r = source.load()) {
            is KeyLoad.Found -> r.key.also { cached = it }
            KeyLoad.Missing -> null
            KeyLoad.Unavailable -> throw TransientKeyException()
        }

    /** Create path for [seal] ONLY: load, else mint+store a fresh key.
     *  [KeyLoad.Unavailable] is NEVER a create permission: [loadOnly] throws first. */
    private fun createOrLoad(): ByteArray {
        loadOnly()?.let { return it } // Found key; Unavailable already threw
        val fresh = ByteArray(KEY_BYTES).also { random.nextBytes(it) }
        // The key is stored before it is cached. If store throws, cached stays null and nothing
        // gets sealed with an unsaved key.
        source.store(fresh)
        cached = fresh
        return fresh
    }

    private companion object {
        const val TRANSFORM = "AES/GCM/NoPadding"
        /**
         * 32 bytes gives AES-256.
         */
        const val KEY_BYTES = 32

        /** Envelope version byte. */
        const val SEALED_VERSION: Byte = 0x01

        private const val IV_BYTES = 12
        /**
         * 16-byte tag, which is counted in MIN_VERSIONED_SIZE.
         */
        private const val TAG_BITS = 128

        const val VERSION_OFFSET = 0

        /** An empty AEAD frame still has version + nonce + tag. */
        private const val MIN_VERSIONED_SIZE = 1 + IV_BYTES + TAG_BITS / 8
    }
}
