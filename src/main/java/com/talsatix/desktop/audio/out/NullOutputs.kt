package com.talsatix.desktop.audio.out

/**
 * [AudioOutputs] over [NullOut]: a single no-hardware output; [last] is the most recently
 * created sink.
 */
class NullOutputs(private val realtime: Boolean = false) : AudioOutputs {
    @Volatile var last: NullOut? = null
    override fun outputs() = listOf(OutputDevice("null", "none"))
    /**
     * Each create replaces last, and the device argument is ignored.
     */
    override fun create(device: OutputDevice?): AudioOut = NullOut(realtime).also { last = it }
}
