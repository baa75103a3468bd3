/*
 * Adapts account deletion into a no-argument callback that notifies downloads.
 */
package com.talsatix.desktop

import com.talsatix.desktop.download.DesktopDownloads

class AccountDeletedHandler(private val downloads: DesktopDownloads) : () -> Unit {
    override fun invoke() = downloads.onAccountDeleted()
}
