/*
 * Round-trips volume and window preferences through files in a temp folder. It checks what read
 * returns for a missing file, an out-of-range value, a non-numeric value and a corrupt file.
 */
package com.talsatix.desktop.platform

import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

class PrefsRoundTripTest {
    private val dir = createTempDirectory("prefs")

    @Test
    fun volumeIsKeptAndABadFileFallsBackToDefaults() {
        assertEquals(VolumePrefs(), VolumePrefs.read(dir))
        VolumePrefs(0.35f, muted = true).write(dir)
        assertEquals(VolumePrefs(0.35f, true), VolumePrefs.read(dir))
        Files.writeString(dir.resolve(VolumePrefs.FILE), "level=1.5\nmuted=true\n")
        // A level above 1 is clamped to 1, and muted is kept.
        assertEquals(VolumePrefs(1f, true), VolumePrefs.read(dir))
        Files.writeString(dir.resolve(VolumePrefs.FILE), "level=NaN\nmuted=true\n")
        // NaN is not clamped: the whole file falls back to the defaults.
        assertEquals(VolumePrefs(), VolumePrefs.read(dir))
    }

    @Test
    fun windowGeometryAndModeAreKeptAndACorruptFileIsDropped() {
        assertEquals(WindowPrefs(), WindowPrefs.read(dir))
        val wide = WindowPrefs(mode = WindowMode.PANEL, keepOnTop = true).withGeometry(true, 10, 20, 1200, 700, false).copy(wide = true)
        // withGeometry(false, …) sets the normal position to 5,6. The last call passes true with
        // maximised, which only sets the flag on the wide bounds and keeps 10,20,1200,700.
        val both = wide.withGeometry(false, 5, 6, 0, 0, false).withGeometry(true, 0, 0, 0, 0, maximised = true)
        both.write(dir)
        assertEquals(WindowPrefs(5, 6, WindowMode.PANEL, keepOnTop = true, wide = true, wideBounds = WideBounds(10, 20, 1200, 700, true)), WindowPrefs.read(dir))
        // The wide size it keeps is the one the wide window opens with, within the work area.
        assertEquals(1200 to 600, WindowPrefs.wideSize(WindowPrefs.read(dir).wideBounds, 1920, 600))
        Files.writeString(dir.resolve(WindowPrefs.FILE), "x=5\ny=six\nkeepOnTop=true\n")
        // "six" cannot be read as y, so the whole file is dropped and keepOnTop=true is lost with
        // it.
        assertEquals(WindowPrefs(), WindowPrefs.read(dir))
    }
}
