package com.talsatix.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.talsatix.app.store.LibraryController
import com.talsatix.app.theme.ocTestId
import com.talsatix.shared.player.EnqueueResult
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.QueueWhere
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/** An item whose options sheet is asked for. */
data class ItemMenuRequest(val item: PlayableItem)

/** Opens an item's options, or queues it straight away. */
interface ItemMenuOpener {
    fun open(request: ItemMenuRequest)

    fun queue(item: PlayableItem, where: QueueWhere)
}

/** The item menu of the screens; null where there is none. */
val LocalItemMenu: ProvidableCompositionLocal<ItemMenuOpener?> = staticCompositionLocalOf { null }

fun itemMenuRowTestId(where: QueueWhere): String = "itemmenu." + where.name.lowercase()

/** Holds the open item menu; [Sheet] draws it. Queueing goes to [enqueue], the note to [slots]. */
@Stable
class ItemMenuHost internal constructor(
    private val slots: () -> DetailSlots,
    private val enqueue: () -> (PlayableItem, QueueWhere, (EnqueueResult) -> Unit) -> Unit,
) {
    private var request by mutableStateOf<ItemMenuRequest?>(null)

    /** Whether the sheet is showing. */
    val open: Boolean get() = request != null

    val opener: ItemMenuOpener = object : ItemMenuOpener {
        override fun open(request: ItemMenuRequest) { this@ItemMenuHost.request = request }

        override fun queue(item: PlayableItem, where: QueueWhere) {
            enqueue()(item, where) { result -> slots().enqueued(result, where) }
        }
    }

    @Composable
    fun Sheet() {
        val item = request?.item ?: return
        OcBottomSheet(onDismiss = { request = null }, title = item.title) {
            QueueWhere.entries.forEach { where ->
                ListRow(
                    onClick = { request = null; opener.queue(item, where) },
                    leading = {},
                    content = {
                        Text(
                            ocString(if (where == QueueWhere.NEXT) OcStr.queue_play_next else OcStr.queue_play_last),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                    },
                    modifier = Modifier.ocTestId(itemMenuRowTestId(where)),
                )
            }
        }
    }
}

/** An item menu for the screens; [library] is the user's library when there is one. */
@Composable
fun rememberItemMenuHost(
    @Suppress("UNUSED_PARAMETER") library: LibraryController?,
    slots: DetailSlots,
    enqueue: (PlayableItem, QueueWhere, (EnqueueResult) -> Unit) -> Unit,
): ItemMenuHost {
    val latestSlots by rememberUpdatedState(slots)
    val latestEnqueue by rememberUpdatedState(enqueue)
    return remember { ItemMenuHost({ latestSlots }, { latestEnqueue }) }
}
