package com.talsatix.desktop.transcribe

/** The wall clock in epoch milliseconds. */
fun nowEpochMs(): Long = System.currentTimeMillis()
