/*
 * Function object that maps a string key to whatever nullable path the downloads object's fileFor
 * returns.
 */
package com.talsatix.desktop

import com.talsatix.desktop.download.DesktopDownloads

import java.nio.file.Path

class DownloadPathFor(private val downloads: DesktopDownloads) : (String) -> Path? {
    override fun invoke(ep: String): Path? = downloads.fileFor(ep)
}
