/*
 * Signals model download failures in ModelStore: HTTP status, size, hash, redirects or
 * cancellation.
 */
package com.talsatix.desktop.transcribe.model

import java.io.IOException

class ModelDownloadException(message: String) : IOException(message)
