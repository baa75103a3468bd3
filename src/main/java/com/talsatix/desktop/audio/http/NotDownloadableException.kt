/*
 * An IOException whose fixed message reports the media as not downloadable.
 */
package com.talsatix.desktop.audio.http

import java.io.IOException

class NotDownloadableException : IOException("not downloadable")
