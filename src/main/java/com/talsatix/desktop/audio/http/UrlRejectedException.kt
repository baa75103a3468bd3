/*
 * An IOException that keeps its reason as a field and in the message.
 */
package com.talsatix.desktop.audio.http

import java.io.IOException

class UrlRejectedException(val reason: String) : IOException("url rejected: $reason")
