package com.talsatix.desktop.transcribe

/** Whether the machine is on mains power. null = unknown. */
fun interface PowerSource {
    /**
     * null makes RunPolicy answer NO_POWER_INFO, so the worker stays stopped.
     */
    fun onAc(): Boolean?
}
