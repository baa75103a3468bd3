package com.talsatix.desktop.audio.out

/** The [AudioOutputs] over Java Sound: only the system default output; the device is ignored. */
class JavaSoundOutputs : AudioOutputs {
    private val default = OutputDevice("default", "(Java Sound default)")
    override fun outputs(): List<OutputDevice> = listOf(default)
    /**
     * Every call makes a new sink on the default line, and the device is ignored.
     */
    override fun create(device: OutputDevice?): AudioOut = JavaSoundOut()
}
