package com.talsatix.desktop.audio.out

/** One output an [AudioOutputs] offers: [id] picks it, [name] is what a person reads. */
data class OutputDevice(val id: String, val name: String)
