package com.talsatix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr

/** What the platform adds to the detail screens: downloads, sharing, show settings, notes. */
interface DetailSlots {
    val downloads: DownloadSlots? get() = null

    /** Shares a title and link; null where sharing is not offered. */
    val share: ((String, String) -> Unit)? get() = null

    /** Whether sharing copies the link rather than sending it. */
    val shareCopies: Boolean get() = false

    /** The show settings sheet for (show id, slug, followed, dismiss); null where there is none. */
    val showSettings: (@Composable (String, String, Boolean, () -> Unit) -> Unit)? get() = null

    /** Tells the user [k] briefly. */
    fun say(k: OcStr) {}

    fun enqueued(result: EnqueueResult, where: QueueWhere) {}

    fun onFollow(podcastId: String, slug: String, on: Boolean) {}

    /** A note under an episode about its transcript; null for none. */
    fun transcriptNote(episodeId: String): (@Composable () -> Unit)? = null
}

/** No platform additions. */
object NoDetailSlots : DetailSlots

val LocalDetailSlots: ProvidableCompositionLocal<DetailSlots> = staticCompositionLocalOf { NoDetailSlots }

/** What to tell after adding to the queue at [where]. */
fun enqueueNote(result: EnqueueResult, where: QueueWhere): OcStr? = when (result) {
    EnqueueResult.FULL -> OcStr.queue_full
    EnqueueResult.OK -> if (where == QueueWhere.NEXT) OcStr.queue_added_next else OcStr.queue_added_last
}
