package com.talsatix.desktop.audio.http

import java.io.IOException

// === exception shapes ===

class HttpStatusException(val status: Int) : IOException("HTTP $status")
