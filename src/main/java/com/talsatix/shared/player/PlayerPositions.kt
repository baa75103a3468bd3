package com.talsatix.shared.player

import com.talsatix.shared.store.RecordKind
import com.talsatix.shared.store.StoredPosition
import java.util.Locale

/** The store key of an item's listening position. */
data class PositionKey(val kind: RecordKind, val id: String)

/** Where an item's position is kept: its library record, else its own id; live items keep none. */
fun positionKeyOf(item: PlayableItem): PositionKey? = when {
    item.kind.isLive() -> null
    item.ref != null -> PositionKey(item.ref.kind, item.ref.id)
    else -> PositionKey(RecordKind.EPISODE, item.id)
}

/** Recordings made on this computer play as `recording:<id>` items and keep no store row. */
fun isRecording(item: PlayableItem): Boolean = item.id.startsWith("recording:")

/** Positions this close to the end count as finished, so the item starts over. */
const val FINISHED_MARGIN_MS = 1_000L

/** After this long away, a resume goes back [COLD_REWIND_MS] so the listener finds the thread again. */
const val COLD_AFTER_MS = 60 * 60_000L
const val COLD_REWIND_MS = 10_000L

/** Where [item] starts from its [stored] position at [nowMs]: finished items start over, stale ones rewind a little. */
fun coldStartMs(item: PlayableItem, stored: StoredPosition?, nowMs: Long): Long {
    val input = stored?.input ?: return 0L
    if (input.completed) return 0L
    val duration = input.durationMs ?: item.durationMs
    val pos = input.positionMs.coerceAtLeast(0L)
    if (duration != null && duration > 0 && pos >= duration - FINISHED_MARGIN_MS) return 0L
    return if (nowMs - stored.updatedAtMs >= COLD_AFTER_MS) (pos - COLD_REWIND_MS).coerceAtLeast(0L) else pos
}

/** A log line when the start ([startMs]) differs from the [stored] position; null otherwise. */
fun startRewindLine(stored: StoredPosition?, startMs: Long?, nowMs: Long): String? {
    val pos = stored?.input?.positionMs ?: return null
    val start = startMs ?: 0L
    if (start == pos) return null
    return "resume stored_ms=$pos start_ms=$start away_min=${(nowMs - stored.updatedAtMs) / 60_000}"
}

/** A speed as it is saved: `1`, `1.25`, `0.5`. */
fun formatSpeed(speed: Float): String =
    String.format(Locale.ROOT, "%.2f", speed).trimEnd('0').trimEnd('.')
