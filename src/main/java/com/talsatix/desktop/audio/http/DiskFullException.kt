package com.talsatix.desktop.audio.http

import java.io.IOException

/**
 * Thrown when free disk space would drop below the reserve, so downloading
 * stops instead of filling the disk.
 */
class DiskFullException : IOException("disk full")
