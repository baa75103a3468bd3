package com.talsatix.desktop.transcribe

/**
 * Whether the worker may run: enabled, model ready, on mains power, and the user away long
 * enough (or, without an idle reading, nothing playing). Unknown power ⇒ no run.
 */
class RunPolicy(
    private val enabled: () -> Boolean,
    private val modelReady: () -> Boolean,
    private val power: PowerSource,
    private val idle: IdleSource,
    private val playing: () -> Boolean,
    /** Away duration needed (ms). Defaulted to 3 min. */
    private val idleNeededMs: Long = IDLE_NEEDED_MS,
) {
    fun verdict(): Verdict {
        if (enabled().not()) return Verdict.OFF
        if (modelReady().not()) return Verdict.NO_MODEL
        // The checks run in this order, so the first failing condition is reported. A disabled
        // worker is OFF even when on battery.
        return when (power.onAc()) {
            null -> Verdict.NO_POWER_INFO
            false -> Verdict.ON_BATTERY
            true -> {
                // null away = we can't see ⇒ the playback signal stands in
                val quiet = idle.idleMs()?.let { it >= idleNeededMs } ?: playing().not()
                if (quiet) Verdict.RUN else Verdict.BUSY
            }
        }
    }

    companion object {
        /**
         * 3 × 60 × 1_000 = 180_000 ms.
         */
        const val IDLE_NEEDED_MS: Long = 3 * 60 * 1_000L
    }
}
