package com.talsatix.desktop.transcribe.model

/** One file of the model; [path] is relative to the model directory. */
class ModelFile(val path: String, val size: Long, val sha256: String)
