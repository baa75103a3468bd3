/*
 * Runs LocalPeaks.compute on a temporary WAV whose tone grows louder over three seconds and
 * expects 30 bins that peak at exactly 1 and rise from early to late, then reruns it on the same
 * file rewritten as text.
 */
package com.talsatix.desktop.waveform

import com.talsatix.desktop.audio.AudioTestMedia
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LocalPeaksTest {
    @Test
    fun `a local file folds into bins that follow its loudness`() {
        AudioTestMedia.natives()
        // The tone swells from silence to full over three seconds.
        val file = Files.createTempFile("a1", ".wav").also { Files.write(it, AudioTestMedia.wav(3.0) { t -> t }) }
        val bins = LocalPeaks.compute(file.toFile(), bins = 30)!!
        assertEquals(30, bins.size)
        assertEquals(1f, bins.max())
        assertTrue(bins[2] < bins[15] && bins[15] < bins[29], bins.joinToString())
        // Plain text in place of audio must give null instead of throwing.
        Files.write(file, "not audio".toByteArray())
        assertNull(LocalPeaks.compute(file.toFile()))
        Files.delete(file)
    }
}
