package com.talsatix.desktop.power

/** No-op [SleepInhibit] for every platform other than Linux. */
object NoSleepInhibit : SleepInhibit {
    /**
     * Always false, so callers see no hold and carry on without one.
     */
    override fun hold(why: String): Boolean = false

    override fun release() {}
}
