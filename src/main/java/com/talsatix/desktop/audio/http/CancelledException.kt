package com.talsatix.desktop.audio.http

import java.io.IOException

/**
 * Thrown when a [CancelToken] aborted the operation.
 */
class CancelledException : IOException("cancelled")
