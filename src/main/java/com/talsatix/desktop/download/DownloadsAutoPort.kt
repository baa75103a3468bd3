/*
 * Adapts DesktopDownloads to AutoPort by forwarding adds, removals and free-space queries, and
 * reports the playing item id from the supplied lambda.
 */
package com.talsatix.desktop.download

import com.talsatix.shared.download.DownloadAdd
import com.talsatix.shared.player.PlayableItem

/** Desktop [AutoPort] — delegates to the auto-tagged helpers on [DesktopDownloads]. */
internal class DownloadsAutoPort(
    private val downloads: DesktopDownloads,
    private val playing: () -> String?,
) : AutoPort {
    /**
     * Calls refused for every result except QUEUED, REQUEUED or ALREADY, so an item that is
     * already downloaded counts as accepted.
     */
    override fun add(item: PlayableItem, refused: () -> Unit) =
        downloads.addAuto(item) { r ->
            if (r != DownloadAdd.QUEUED && r != DownloadAdd.REQUEUED && r != DownloadAdd.ALREADY) refused()
        }
    override fun remove(itemIds: List<String>) = downloads.remove(itemIds)
    override fun freeBytes(): Long = downloads.freeBytes()
    override fun playing(): String? = playing.invoke()
}
