/*
 * RangeByteSource throws this from read, seek and discarding once closed.
 */
package com.talsatix.desktop.audio.http

import java.io.IOException

class StreamClosedException : IOException("source closed")
