/*
 * Checks AesGcmSealer over in-memory and unavailable key sources. A sealed blob opens only under
 * the name it was sealed with and with the key that made it; any other case reads as
 * Opened.KeyGone. A keyring that can't be reached makes seal throw TransientKeyException and open
 * answer Opened.Transient, with no key created.
 */
package com.talsatix.desktop.seal

import com.talsatix.shared.auth.Opened
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class AesGcmSealerTest {
    private val secret = "device-token".toByteArray()

    @Test
    fun sealedBytesOpenUnderTheirNameOnly() {
        val sealer = AesGcmSealer(MemoryKeySource())
        val sealed = sealer.seal("token", secret)
        // 1 + 12 + 12 + 16 = 41 bytes: one leading byte, a 12-byte nonce, a ciphertext as long as
        // the 12-byte secret, and the 16-byte GCM tag.
        assertEquals(1 + 12 + secret.size + 16, sealed.size)
        assertContentEquals(secret, assertIs<Opened.Data>(sealer.open("token", sealed)).bytes)
        assertEquals(Opened.KeyGone, sealer.open("account", sealed))
        // Cut to 20 bytes the blob fails its check and also reads as KeyGone.
        assertEquals(Opened.KeyGone, sealer.open("token", sealed.copyOf(20)))
    }

    @Test
    fun anotherKeyOrADroppedKeyIsKeyGone() {
        val sealed = AesGcmSealer(MemoryKeySource()).seal("token", secret)
        val other = AesGcmSealer(MemoryKeySource()).also { it.seal("x", byteArrayOf(1)) }
        assertEquals(Opened.KeyGone, other.open("token", sealed))

        val source = MemoryKeySource()
        val sealer = AesGcmSealer(source)
        val mine = sealer.seal("token", secret)
        // dropKey removes the key from the shared source, so a new sealer over that source can't
        // open older blobs.
        sealer.dropKey()
        assertEquals(Opened.KeyGone, AesGcmSealer(source).open("token", mine))
    }

    @Test
    fun anUnreadableKeyringNeverMintsAKey() {
        val down = NoKeySource(KeyringReason.NO_SERVICE)
        assertFailsWith<TransientKeyException> { AesGcmSealer(down).seal("token", secret) }
        assertEquals(Opened.Transient, AesGcmSealer(down).open("token", AesGcmSealer(MemoryKeySource()).seal("token", secret)))
        // With the keyring down, choose falls back to MEMORY mode and reports NO_SERVICE as the
        // reason.
        val choice = DesktopKeySources.choose(down)
        assertEquals(SealMode.MEMORY to KeyringReason.NO_SERVICE, choice.mode to choice.reason)
        assertEquals(Opened.Transient, choice.sealer.open("token", choice.sealer.seal("token", secret).copyOf(10)))
    }
}
