/*
 * An IOException whose fixed message reports more than 20 redirects.
 */
package com.talsatix.desktop.audio.http

import java.io.IOException

class TooManyRedirectsException : IOException("more than 20 redirects")
