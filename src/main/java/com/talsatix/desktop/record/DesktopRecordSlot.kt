package com.talsatix.desktop.record

import com.talsatix.app.player.GuideRecordTarget
import com.talsatix.app.player.RecordSlot
import com.talsatix.desktop.record.ui.RecordFlow
import com.talsatix.shared.player.PlayableItem
import com.talsatix.shared.player.PlayableKind

/**
 * `:desktop`'s [RecordSlot]: [offered] is pure station resolution, the same `stationOf` the
 * record flow opens on, and [open] is that flow.
 */
class DesktopRecordSlot(private val flow: RecordFlow) : RecordSlot {
    override val offersShows = true

    /**
     * Only radio items qualify, and only when the flow resolves a station for them, the same
     * resolution open uses.
     */
    override fun offered(item: PlayableItem?): Boolean =
        item?.takeIf { it.kind == PlayableKind.RADIO }
            ?.let { flow.stationOf(it) } != null

    override fun open(item: PlayableItem) = flow.openFor(item)

    override fun openShow(target: GuideRecordTarget) = flow.openShow(target)
}
