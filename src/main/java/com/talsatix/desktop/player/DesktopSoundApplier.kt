package com.talsatix.desktop.player

import com.talsatix.app.playback.AdvancedCaps
import com.talsatix.app.playback.BoostResult
import com.talsatix.app.playback.SoundApplier
import com.talsatix.app.playback.SoundController
import com.talsatix.desktop.audio.DesktopAudio
import com.talsatix.shared.player.AdvancedSound
import com.talsatix.ui.platform.DeviceSettings
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

const val SOUND_SAVED_SETTING = "sound.saved_ms"

/**
 * Adapts [DesktopAudio] to the shared [SoundApplier] seam and owns the cumulative-saved total. The
 * total is an in-memory atomic; the disk write on [io] is coalesced to at most one pending. The stored
 * total is restored async on [io] and published to the controller on [main]; a missing or unreadable
 * value counts as 0.
 */
class DesktopSoundApplier(
    private val audio: DesktopAudio,
    private val settings: DeviceSettings,
    private val io: Executor,
    private val main: Executor,
    private val controller: SoundController,
) : SoundApplier {
    /** −1 until the async restore completes; savings meanwhile park in [before]. */
    private val total = AtomicLong(-1L)
    /**
     * Savings reported before the restore finishes are held here until the restore folds them in.
     */
    private val before = AtomicLong()
    /**
     * True while a disk write is queued, which keeps at most one write pending.
     */
    private val writing = AtomicBoolean(false)

    init {
        audio.onSaved = { ms -> add(ms) }
        io.execute {
            // A missing, non-numeric or negative stored value restores as 0.
            val restored = settings.get(SOUND_SAVED_SETTING)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            // getAndSet(0) claims the parked savings, so the restore adds them once.
            val sum = restored + before.getAndSet(0L)
            total.set(sum)
            main.execute { controller.setSavedMs(sum) }
        }
    }

    private fun add(ms: Long) {
        // Zero or negative savings are ignored.
        if (ms <= 0L) return
        if (total.get() < 0L) {
            before.addAndGet(ms)
            if (total.get() < 0L) return // the pending restore picks up the parked sum
        }
        val sum = total.addAndGet(ms)
        main.execute { controller.setSavedMs(sum) }
        if (writing.compareAndSet(false, true)) {
            io.execute {
                // The flag is cleared before the total is read. A save arriving during the write
                // queues another write, so the last increment still reaches disk.
                writing.set(false)
                settings.put(SOUND_SAVED_SETTING, total.get().toString())
            }
        }
    }

    override fun setSkipSilence(on: Boolean) = audio.setTrim(on)

    override fun setVoiceBoost(on: Boolean): BoostResult = audio.setBoost(on)

    override val advancedCaps: AdvancedCaps get() = audio.advancedCaps

    override fun setAdvanced(s: AdvancedSound) = audio.setAdvanced(s)
}
