package com.talsatix.desktop.notify

/** One passive popup. */
data class Note(val title: String, val body: String, val action: String)
