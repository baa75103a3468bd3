package com.talsatix.desktop.audio.out

/** Enumerates output devices and creates a sink per device. */
interface AudioOutputs {
    fun outputs(): List<OutputDevice>
    /**
     * The device may be null, and what a null or unknown device means is up to each
     * implementation.
     */
    fun create(device: OutputDevice?): AudioOut
}
